package com.em.mobile.common;

parcelable GlobalConfig;
