package com.em.mobile.aidl;

parcelable EmSaas;
