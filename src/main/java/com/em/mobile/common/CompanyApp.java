/*
 * Carries one entry of an app list (a name, paths, a type and display sizes) and moves it between
 * Android components through a Parcel. writeToParcel flattens twenty values in a fixed order. The
 * CREATOR rebuilds an object through the Parcel constructor, which reads them back in that same
 * order. The show and layoutType fields stay in memory only, so a rebuilt copy has both at 0.
 */
package com.em.mobile.common;

import android.os.Parcel;
import android.os.Parcelable;

public class CompanyApp implements Parcelable {
	
	/*
	(构造函数)
	createFromParcel(source: Parcel)，这里需要将Parcel对象个性化。 
	newArray(size:Int)，这里简单的重新new一个数组就可以了。 */
	public static final Parcelable.Creator<CompanyApp> CREATOR = new Parcelable.Creator<CompanyApp>(){
		// Called by the framework when unmarshalling; it hands all reading to the Parcel
		// constructor, so readFromParcel must stay in step with writeToParcel.
		public CompanyApp createFromParcel(Parcel source) {
			return new CompanyApp(source);
		}

		// Gives the framework an array of the requested length for typed array unparceling; every
		// slot starts as null.
		public CompanyApp[] newArray(int size) {
			return new CompanyApp[size];
		}
	};
	
	
	/**
	 * Expects a Parcel positioned at the start of data written by writeToParcel; starting anywhere
	 * else shifts every field.
	 */
	public CompanyApp(Parcel in) {
		readFromParcel(in);
	}
	/**
	 * Reads by position with no field tags: one int, nine strings, three strings, two ints, three
	 * strings, two ints, exactly as writeToParcel writes them. A new field needs its read and
	 * write at the same position in both methods, or every later field gets the wrong value.
	 * Strings written as null come back as null.
	 */
	public void readFromParcel(Parcel in) {
		sort = in.readInt();
        name = in.readString();
        url = in.readString();				// app应用路径
        appType = in.readString();
        saasType = in.readString();
        appId = in.readString();
		apppwd = in.readString();
        domain = in.readString();
        description = in.readString();
        iconType = in.readString();			// 图标路径

        appuacFlag = in.readString();			// app路径 uac sso标示
        appurl = in.readString();				// app路径
        appshowtype = in.readString();			// 显示类型
        awwidth = in.readInt();				// 应用显示宽度
        awheigth = in.readInt();				// 应用显示高度

        sessurl = in.readString();				// sess路径
        sessshowtype = in.readString();
        sessuacflag = in.readString();
        swwidth = in.readInt();				// 应用显示宽度
        swheigth = in.readInt();				// 应用显示高度
        
	}
	/**
	 * Only ints and strings are written, so no content flags are reported.
	 */
	public int describeContents() {
		return 0;
	}
	/**
	 * Ignores flags and writes twenty values; show and layoutType are left out, so they do not
	 * survive a round trip.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(sort);
		dest.writeString(name);
		dest.writeString(url) ;            // app应用路径
		dest.writeString(appType);
		dest.writeString(saasType);
		dest.writeString(appId);
		dest.writeString(apppwd);
		dest.writeString(domain);
		dest.writeString(description);
		dest.writeString(iconType);			// 图标路径

		dest.writeString(appuacFlag);			// app路径 uac sso标示
		dest.writeString(appurl);				// app路径
		dest.writeString(appshowtype);
		dest.writeInt(awwidth);				// 应用显示宽度
		dest.writeInt(awheigth);				// 应用显示高度

		dest.writeString(sessurl);				// sess路径
		dest.writeString(sessshowtype);
		dest.writeString(sessuacflag);
		dest.writeInt(swwidth);				// 应用显示宽度
		dest.writeInt(swheigth);				// 应用显示高度
	}
	
	 /**
	  * Used by callers that fill the entry through setters; strings start null and ints 0, except
	  * apppwd.
	  */
	 public CompanyApp() {
		 
	 }
	 
	 /**
	  * Starts as a single space rather than null for objects built with the no-arg constructor;
	  * the Parcel constructor overwrites it with whatever was written.
	  */
	 private String apppwd = " ";
	 
	 public int getShow() {
	    	return show;
	    }
	    public void setShow(int show) {
	    	this.show = show;
	    }
	    public String getAppId() {
	    	return appId;
	    }
	    public void setAppId(String appId) {
	    	this.appId = appId;
	    }
	    public String getApppwd() {
	    	return apppwd;
	    }
	    public void setApppwd(String apppwd) {
	    	this.apppwd = apppwd;
	    }
	    public String getDomain() {
	    	return domain;
	    }
	    public void setDomain(String domain) {
	    	this.domain = domain;
	    }
	    public String getDescription() {
	    	return description;
	    }
	    public void setDescription(String description) {
	    	this.description = description;
	    }
	    public String getIconType() {
	    	return iconType;
	    }
	    public void setIconType(String iconType) {
	    	this.iconType = iconType;
	    }
	    public String getAppuacFlag() {
	    	return appuacFlag;
	    }
	    public void setAppuacFlag(String appuacFlag) {
	    	this.appuacFlag = appuacFlag;
	    }
	    public String getAppurl() {
	    	return appurl;
	    }
	    public void setAppurl(String appurl) {
	    	this.appurl = appurl;
	    }
	    public String getAppshowtype() {
	    	return appshowtype;
	    }
	    public void setAppshowtype(String appshowtype) {
	    	this.appshowtype = appshowtype;
	    }
	    public int getAwwidth() {
	    	return awwidth;
	    }
	    public void setAwwidth(int awwidth) {
	    	this.awwidth = awwidth;
	    }
	    public int getAwheigth() {
	    	return awheigth;
	    }
	    public void setAwheigth(int awheigth) {
	    	this.awheigth = awheigth;
	    }
	    public String getSessurl() {
	    	return sessurl;
	    }
	    public void setSessurl(String sessurl) {
	    	this.sessurl = sessurl;
	    }
	    public String getSessshowtype() {
	    	return sessshowtype;
	    }
	    public void setSessshowtype(String sessshowtype) {
	    	this.sessshowtype = sessshowtype;
	    }
	    public String getSessuacflag() {
	    	return sessuacflag;
	    }
	    public void setSessuacflag(String sessuacflag) {
	    	this.sessuacflag = sessuacflag;
	    }
	    public int getSwwidth() {
	    	return swwidth;
	    }
	    public void setSwwidth(int swwidth) {
	    	this.swwidth = swwidth;
	    }
	    public int getSwheigth() {
	    	return swheigth;
	    }
	    public void setSwheigth(int swheigth) {
	    	this.swheigth = swheigth;
	    }

		public int getSort() {
			return sort;
		}
		public void setSort(int sort) {
			this.sort = sort;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public String getAppType() {
			return appType;
		}
		public void setAppType(String appType) {
			this.appType = appType;
		}
		public String getSaasType() {
			return saasType;
		}
		public void setSaasType(String saasType) {
			this.saasType = saasType;
		}

		/**
		 * Not parceled, so getShow reads 0 on a rebuilt copy until setShow is called again.
		 */
		private int show;
		/**
		 * Row position in the app list (0 first, 1 middle, 2 last); kept only in memory and never parceled.
		 */
		private int layoutType;
		public int getLayoutType() {
			return layoutType;
		}
		public void setLayoutType(int layoutType) {
			this.layoutType = layoutType;
		}
	    private String appId;
	    private String domain;
	    private String description;
	    private String iconType;
	    private String appuacFlag;
	    private String appurl;
	    private String appshowtype;
	    private int awwidth;
	    private int awheigth;
	    private String sessurl;
	    private String sessshowtype;
	    private String sessuacflag;
	    private int swwidth;
	    private int swheigth;
	 
		private int sort;        //saas应用排序
		private String name;            // saas应用名称
		private String url;            // app应用路径
		private String appType;
		private String saasType;
}
