package com.em.mobile.aidl;

parcelable EmMessage;
