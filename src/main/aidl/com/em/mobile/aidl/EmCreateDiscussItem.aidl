package com.em.mobile.aidl;

parcelable EmCreateDiscussItem;
