package com.em.mobile.aidl;

parcelable Em95040AIDL;
