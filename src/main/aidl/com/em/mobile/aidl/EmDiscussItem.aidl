package com.em.mobile.aidl;

parcelable EmDiscussItem;
