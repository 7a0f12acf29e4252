package com.em.mobile.aidl;

parcelable EmMessageRoamingAIDL;
