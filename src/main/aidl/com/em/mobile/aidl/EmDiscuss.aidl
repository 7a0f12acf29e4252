package com.em.mobile.aidl;

parcelable EmDiscuss;
