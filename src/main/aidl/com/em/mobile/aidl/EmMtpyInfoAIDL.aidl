package com.em.mobile.aidl;

parcelable EmMtpyInfoAIDL;
