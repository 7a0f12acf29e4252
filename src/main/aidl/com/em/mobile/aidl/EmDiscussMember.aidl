package com.em.mobile.aidl;

parcelable EmDiscussMember;
