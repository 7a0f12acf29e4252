package com.em.mobile.common;

parcelable CompanyApp;
