package com.em.mobile.aidl;

parcelable EmUserPara;
