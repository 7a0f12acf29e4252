package com.em.mobile.aidl;

parcelable EmVCard;
