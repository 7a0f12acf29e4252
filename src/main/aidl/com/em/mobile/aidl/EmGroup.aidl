package com.em.mobile.aidl;

parcelable EmGroup;
