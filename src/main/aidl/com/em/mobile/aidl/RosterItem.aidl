package com.em.mobile.aidl;

parcelable RosterItem;
