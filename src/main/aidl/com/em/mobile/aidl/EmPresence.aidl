package com.em.mobile.aidl;

parcelable EmPresence;
