package com.em.mobile.aidl;

parcelable EmCallPolicy;
