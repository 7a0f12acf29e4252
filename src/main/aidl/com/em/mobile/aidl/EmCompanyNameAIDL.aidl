package com.em.mobile.aidl;

parcelable EmCompanyNameAIDL;
