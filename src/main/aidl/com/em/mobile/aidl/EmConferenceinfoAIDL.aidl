package com.em.mobile.aidl;

parcelable EmConferenceinfoAIDL;
