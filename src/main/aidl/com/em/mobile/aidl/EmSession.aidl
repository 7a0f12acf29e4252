package com.em.mobile.aidl;

parcelable EmSession;
