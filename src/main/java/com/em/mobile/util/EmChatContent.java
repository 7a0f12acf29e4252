/*
 * Turns stored chat message text into displayable forms and formats chat time labels. The two
 * getChatContent overloads pull the message body out of a "<Color><param>…</param>…</Color>"
 * wrapper. One overload masks picture ids as "[图片]" for a one-line preview; the other splits the
 * body into ordered text and picture nodes. The CommonString2SpannableString variants cover
 * emoticon tokens, "[图片]", a tag token and an optional "[电话]" prefix with ImageSpans. Two time
 * helpers decide whether a message gets a time label and render it relative to today's local
 * midnight.
 */
package com.em.mobile.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.em.mobile.EmMainActivity;
import com.em.mobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmChatContent {
	public static Set<String> guids = new HashSet<String>();
	/**
	 * In this class it is read only by CommonString2SpannableStringBycallType and, through it, the
	 * two-argument CommonString2SpannableString. If it is still null on first use it is set to
	 * EmMainActivity.instance and kept from then on, so a context assigned before that first call
	 * takes precedence.
	 */
	public static Context context=null;
	/**
	 * 分析消息内容
	 */
	public static String getChatContent(String xmlDesc,boolean isExternalStorage) {
		// Returns a plain preview string. When both wrapper markers are present, the body is the
		// text after "</param>" and before "</Color>", with "<<" collapsed to "<". Without them,
		// the input comes back whole, changed only by the optional picture masking, and "<<" is
		// left as it is.
		String sTmp = xmlDesc;

		// 参数<param>代表聊天内容
		int i1 = sTmp.indexOf("<Color><param>");
		int i2 = sTmp.indexOf("</Color>");

		if (i1 != -1 && i2 != -1) {
			// 14 is the length of "<Color><param>", so the cut starts right after it and stops
			// before "</Color>". Example: "<Color><param>red</param>hi <<b</Color>" gives
			// "red</param>hi <<b" here, then "hi <<b" after the next cut (8 is the length of
			// "</param>"), and finally "hi <b".
			sTmp = sTmp.substring(i1 + 14, i2);
			sTmp = sTmp.substring(sTmp.indexOf("</param>") + 8,
					sTmp.length());
			
			if (isExternalStorage){
				// Every run of 8-4-4-4-12 lowercase letters and digits becomes "[图片]", the marker
				// that CommonString2SpannableString later draws as the picture icon. Uppercase ids
				// do not match this pattern and stay as text.
				sTmp = sTmp.replaceAll("[a-z0-9]{8}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{12}", "[图片]");
			}

			sTmp = sTmp.replace("<<", "<");

			return sTmp;
		}
		if (isExternalStorage){
			sTmp = sTmp.replaceAll("[a-z0-9]{8}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{12}", "[图片]");
		}
		return sTmp;
	}
	
	/**
	 * Splits the message body into an ordered list of nodes: text runs with ispic false and
	 * picture ids with ispic true. Unwrapping follows the preview overload, but "<<" is collapsed
	 * in both branches and ids are kept rather than masked. An empty body yields an empty list.
	 */
	public static List<EMCHATNODE> getChatContent(String xmlDesc){
		String sTmp = xmlDesc;
		List<EMCHATNODE> ret = new ArrayList<EMCHATNODE>();

		// 参数<param>代表聊天内容
		int i1 = sTmp.indexOf("<Color><param>");
		int i2 = sTmp.indexOf("</Color>");

		if (i1 != -1 && i2 != -1) {
			sTmp = sTmp.substring(i1 + 14, i2);
			sTmp = sTmp.substring(sTmp.indexOf("</param>") + 8,
					sTmp.length());
			sTmp = sTmp.replace("<<", "<");
			
			String lStr = sTmp;
			// i3 marks the end of the last consumed segment; the text between it and the next id
			// becomes a text node.
			int i3 = 0;
			
			//用正则表达式，查找所有的GUID作为图片索引
			Matcher m = Pattern
					.compile(
							"[a-z0-9]{8}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{12}")
					.matcher(lStr);

			List<String> ids = new ArrayList<String> ();
			// All ids are collected first and then located again with indexOf below. Each search
			// starts at i3, so an id repeated in the text maps to its successive occurrences in
			// order.
			while (m.find()) {
				ids.add(m.group());
			}
			
			for (String id : ids) {
				i1 = lStr.indexOf(id, i3);
				// i1 equal to i3 means the id starts exactly where the previous segment ended, as
				// with two adjacent ids or an id at position 0. In that case no empty text node is
				// added.
				if (i1 != i3) {
					EMCHATNODE node1 = new EMCHATNODE();
					node1.content = lStr.substring(i3, i1);
					ret.add(node1);
				}
				
				EMCHATNODE node2 = new EMCHATNODE();
				node2.ispic = true;
				node2.content = id;
				ret.add(node2);
				
				// Example: "ab" followed by a 36-character id, then "cd". The first pass adds text
				// "ab" (0 to 2) and the id node, and i3 becomes 38. The tail check then adds "cd".
				i3 = i1 + id.length();
			}

			// Adds the text after the last id, or the whole body when no id was found.
			if(i3 < lStr.length()){
				EMCHATNODE node1 = new EMCHATNODE();
				node1.content = lStr.substring(i3, lStr.length());
				ret.add(node1);
			}
			
			return ret;
		}
		// Without the wrapper, the whole input is treated as the body and split the same way as in
		// the wrapped case.
		sTmp = sTmp.replace("<<", "<");
		String lStr = sTmp;
		
		int i3 = 0;
		
		//用正则表达式，查找所有的GUID作为图片索引
		Matcher m = Pattern
				.compile(
						"[a-z0-9]{8}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{12}")
				.matcher(lStr);

		List<String> ids = new ArrayList<String> ();
		while (m.find()) {
			ids.add(m.group());
		}
		
		for (String id : ids) {
			i1 = lStr.indexOf(id, i3);
			if (i1 != i3) {
				EMCHATNODE node1 = new EMCHATNODE();
				node1.content = lStr.substring(i3, i1);
				ret.add(node1);
			}
			
			EMCHATNODE node2 = new EMCHATNODE();
			node2.ispic = true;
			node2.content = id;
			ret.add(node2);
			
			i3 = i1 + id.length();
		}
		
		if(i3 < lStr.length()){
			EMCHATNODE node2 = new EMCHATNODE();
			node2.content = lStr.substring(i3, lStr.length());
			ret.add(node2);
		}
		
		return ret;
	}
	
	/**
	 * One segment of a split message: content holds either literal text or, when ispic is true, a
	 * picture id matched by the pattern.
	 */
	public static class EMCHATNODE {
		public String content = null;
		public boolean ispic = false;
	}
	
	/**
	 * 转换xml格式的特殊字符为普通字符
	 */
	public static String convertXmlStr(String s) {
		if (s == null) {
			return null;
		}
		// "&amp;" is decoded last, so "&amp;lt;" becomes the literal "&lt;" rather than "<". Null
		// in gives null out.
		return s.replace("&lt;", "<").replace("&gt;", ">")
				.replace("&apos;", "'").replace("&quot;", "\"").replace("&amp;", "&");
	}

	/**
	 * 转换普通字符为xml格式的特殊字符
	 */
	public static String convertStrXml(String s) {
		// "&" is escaped first so the ampersands added by the later entities are not escaped
		// again; "<" becomes "&lt;", not "&amp;lt;". A null argument throws NullPointerException.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}

	/**
	 * Returns a SpannableString over str in which each emoticon token, each "[图片]" and each tag
	 * token is covered by a bottom-aligned ImageSpan. The characters themselves are unchanged;
	 * only how they are drawn changes. Drawables come from the given ctx, not the static context.
	 * The token-to-drawable pairs match the callType variant, except that "(KS)" maps to face15
	 * here while that variant uses "(F)".
	 */
	public static SpannableString CommonString2SpannableString(
			float displayRate, String str, Context ctx) {
		SpannableString spannableString =  new SpannableString(str);
		Drawable d;
		// Emoticons are drawn square and the cast truncates: displayRate 20 gives 30 by 30 pixels,
		// and 20.5 gives 30.75, which becomes 30.
		int x = (int) (displayRate * 1.5);
		int index = str.indexOf(":D");
		// Each token loop resumes its search just past the found token (index plus the token
		// length, which is also the span end). Every occurrence gets its own span, and a new match
		// never starts inside the previous one.
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.face1);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 2, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf(":D", index + 2);
		}
		index = str.indexOf(":)");
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.face2);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 2, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf(":)", index + 2);
		}
		index = str.indexOf(">_*");
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.face3);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 3, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf(">_*", index + 3);
		}
		index = str.indexOf(":'(");
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.face4);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 3, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf(":'(", index + 3);
		}
		index = str.indexOf(":-O");
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.face5);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 3, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf(":-O", index + 3);
		}
		index = str.indexOf("(FAT)");
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.face6);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 5, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("(FAT)", index + 5);
		}
		index = str.indexOf("(DPS)");
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.face7);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 5, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("(DPS)", index + 5);
		}
		index = str.indexOf("(AG)");
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.face8);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 4, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("(AG)", index + 4);
		}
		index = str.indexOf(";)");
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.face9);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 2, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf(";)", index + 2);
		}
		index = str.indexOf(":-#");
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.face10);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 3, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf(":-#", index + 3);
		}
		index = str.indexOf("(H)");
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.face11);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 3, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("(H)", index + 3);
		}
		index = str.indexOf(":P");
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.face12);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 2, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf(":P", index + 2);
		}
		index = str.indexOf(":$");
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.face13);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 2, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf(":$", index + 2);
		}
		index = str.indexOf("(FT)");
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.face14);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 4, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("(FT)", index + 4);
		}
		index = str.indexOf("(KS)");
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.face15);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 4, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("(KS)", index + 4);
		}
		index = str.indexOf("(ORZ)");
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.face16);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 5, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("(ORZ)", index + 5);
		}
		index = str.indexOf("(WS)");
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.face17);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 4, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("(WS)", index + 4);
		}
		index = str.indexOf("(D)");
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.face18);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 3, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("(D)", index + 3);
		}
		
		// 4 is the length of "[图片]", the marker that the preview getChatContent puts in place of
		// picture ids.
		index = str.indexOf("[图片]");
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.session_pic);
			double sessionpictureLength=38.0;//原图标尺寸
			double sessionpictureHeight=32.0;
			// The icon size is 38 by 32, scaled by EmPlatFormFunction.getWidthPixs() over 800 and
			// getHeightPixs() over 1280. For 1080 and 1920 that gives 51.3 and 48, truncated to 51
			// by 48.
			double x4= sessionpictureLength*EmPlatFormFunction.getWidthPixs()/800f;
			double x5=sessionpictureHeight*EmPlatFormFunction.getHeightPixs()/1280.0f;
			d.setBounds(0, 0, (int)x4, (int)x5);										//宽度等比例缩放
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 4, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("[图片]", index + 4);
		}
		// 16 is the length of the tag token, so the whole token is replaced by icon_session_sms,
		// sized like the picture icon.
		index = str.indexOf("[tag*263sms*tag]");
		while (index != -1) {
			d = ctx.getResources().getDrawable(R.drawable.icon_session_sms);
			double sessionpictureLength=38.0;//原图标尺寸
			double sessionpictureHeight=32.0;
			double x4= sessionpictureLength*EmPlatFormFunction.getWidthPixs()/800f;
			double x5=sessionpictureHeight*EmPlatFormFunction.getHeightPixs()/1280.0f;
			d.setBounds(0, 0, (int)x4, (int)x5);										//宽度等比例缩放
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 16, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("[tag*263sms*tag]", index + 16);
		}
		return spannableString;
	}

	/**
	 * Reads resources from the static context instead of a caller-supplied one, and adds no call
	 * icon because callType is null.
	 */
	public static SpannableString CommonString2SpannableString(
			float displayRate, String str) {
		return CommonString2SpannableStringBycallType(displayRate,str,null);
	}
	
	/**
	 * 根据callType 添加[电话]表情
	 */
	public static SpannableString CommonString2SpannableStringBycallType(
			float displayRate, String str,String callType) {
		// Only fills context when it is unset, so an earlier non-null value is kept. If
		// EmMainActivity.instance is also null, the getResources calls below throw
		// NullPointerException.
		if(context==null)			//未设置时使用主界面
			context=EmMainActivity.instance;
		// The 4-character "[电话]" prefix is added before the SpannableString is built, so it sits
		// at index 0 and all later token positions already include the shift.
		if("call".equals(callType))
			str="[电话]"+str;
		
		SpannableString spannableString =  new SpannableString(str);
		Drawable d;
		/*添加电话表情*/
		if("call".equals(callType))
		{
			int index=str.indexOf("[电话]");
			Drawable call = context.getResources().getDrawable(R.drawable.callstate5);
			// The drawable switches to callstate4 when the text contains the localized minute or
			// second resource string; otherwise callstate5 is used.
			int isCalling=str.indexOf(context.getResources().getString(R.string.minute));
			if(isCalling!=-1 ||  str.indexOf(context.getResources().getString(R.string.second)) != -1)
			{
				call = context.getResources().getDrawable(R.drawable.callstate4);
			}
			double callLength=25.0;//原图标尺寸
			double callHeight=25.0;
			// The base size of 25 by 25 is scaled the same way as the picture icon: 1080 and 1920
			// give 33.75 and 37.5, truncated to 33 and 37. A top bound of 5 makes the drawn height
			// 32. The span is baseline-aligned, unlike the emoticons.
			double x4= callLength*EmPlatFormFunction.getWidthPixs()/800f;
			double x5=callHeight*EmPlatFormFunction.getHeightPixs()/1280.0f;
			call.setBounds(0, 5, (int)x4, (int)x5);
			spannableString.setSpan(new ImageSpan(call, ImageSpan.ALIGN_BASELINE), index,
					index +4, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		
		// From here on, the token loops match the Context overload, with "(F)" in place of "(KS)",
		// and read every drawable from the static context.
		int x = (int) (displayRate * 1.5);
		int index = str.indexOf(":D");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.face1);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 2, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf(":D", index + 2);
		}
		index = str.indexOf(":)");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.face2);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 2, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf(":)", index + 2);
		}
		index = str.indexOf(">_*");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.face3);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 3, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf(">_*", index + 3);
		}
		index = str.indexOf(":'(");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.face4);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 3, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf(":'(", index + 3);
		}
		index = str.indexOf(":-O");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.face5);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 3, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf(":-O", index + 3);
		}
		index = str.indexOf("(FAT)");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.face6);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 5, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("(FAT)", index + 5);
		}
		index = str.indexOf("(DPS)");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.face7);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 5, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("(DPS)", index + 5);
		}
		index = str.indexOf("(AG)");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.face8);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 4, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("(AG)", index + 4);
		}
		index = str.indexOf(";)");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.face9);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 2, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf(";)", index + 2);
		}
		index = str.indexOf(":-#");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.face10);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 3, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf(":-#", index + 3);
		}
		index = str.indexOf("(H)");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.face11);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 3, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("(H)", index + 3);
		}
		index = str.indexOf(":P");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.face12);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 2, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf(":P", index + 2);
		}
		index = str.indexOf(":$");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.face13);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 2, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf(":$", index + 2);
		}
		index = str.indexOf("(FT)");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.face14);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 4, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("(FT)", index + 4);
		}
		// Neither "(FT)" nor "(FAT)" contains "(F)", so text already spanned by those loops is not
		// matched again here.
		index = str.indexOf("(F)");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.face15);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 3, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("(F)", index + 3);
		}
		index = str.indexOf("(ORZ)");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.face16);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 5, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("(ORZ)", index + 5);
		}
		index = str.indexOf("(WS)");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.face17);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 4, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("(WS)", index + 4);
		}
		index = str.indexOf("(D)");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.face18);
			d.setBounds(0, 0, x, x);
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 3, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("(D)", index + 3);
		}
		
		index = str.indexOf("[图片]");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.session_pic);
			double sessionpictureLength=38.0;//原图标尺寸
			double sessionpictureHeight=32.0;
			double x4= sessionpictureLength*EmPlatFormFunction.getWidthPixs()/800f;
			double x5=sessionpictureHeight*EmPlatFormFunction.getHeightPixs()/1280.0f;
			d.setBounds(0, 0, (int)x4, (int)x5);										//宽度等比例缩放
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 4, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("[图片]", index + 4);
		}
		index = str.indexOf("[tag*263sms*tag]");
		while (index != -1) {
			d = context.getResources().getDrawable(R.drawable.icon_session_sms);
			double sessionpictureLength=38.0;//原图标尺寸
			double sessionpictureHeight=32.0;
			double x4= sessionpictureLength*EmPlatFormFunction.getWidthPixs()/800f;
			double x5=sessionpictureHeight*EmPlatFormFunction.getHeightPixs()/1280.0f;
			d.setBounds(0, 0, (int)x4, (int)x5);										//宽度等比例缩放
			spannableString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), index,
					index + 16, spannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			index = str.indexOf("[tag*263sms*tag]", index + 16);
		}
		
		return spannableString;
	}
	
	/**
	 * Returns the label shown for message time c, or null when no label should be shown. s is the
	 * previous message's time, or null. Labels read as the today or yesterday resource string plus
	 * HH:mm, or as "yyyy-MM-dd " with a trailing space and no time for older days. Resources come
	 * from EmApplication.instance. Only the clone pc is changed, never s or c.
	 */
	public static String getCurrentShowTime(Calendar s,Calendar c,boolean isSession)
	{
		// 是会话的时间就全部显示
		
		Calendar ca1 = Calendar.getInstance();
		Calendar ca2;

		Calendar pc = null;
		
		if (s == null)
			pc = (Calendar) c.clone();
		else
			pc = (Calendar) s.clone();
		
		// Example: with s at 10:00, pc is 10:05. A c of 10:04 or 10:05 returns null when isSession
		// is false, while a c of 10:06 gets a label.
		pc.add(Calendar.MINUTE, 5);
		
		// When s is null the label is always shown. Otherwise, unless isSession, a message within
		// five minutes after s, or earlier than s, gets no label.
		if (s != null && c.compareTo(pc) <= 0 && !isSession)
			return null;

		int y = ca1.get(Calendar.YEAR);

		String ms = "";
		String ds = "";
		// Calendar months are zero-based, hence the +1. Single digits get a leading zero, so March
		// becomes "03".
		if ((ca1.get(Calendar.MONTH) + 1) < 10) {
			ms = String.format("0%d", ca1.get(Calendar.MONTH) + 1);
		} else {
			ms = String.format("%d", ca1.get(Calendar.MONTH) + 1);
		}
		
		if (ca1.get(Calendar.DAY_OF_MONTH) < 10) {
			ds = String.format("0%d", ca1.get(Calendar.DAY_OF_MONTH));
		} else {
			ds = String.format("%d", ca1.get(Calendar.DAY_OF_MONTH));
		}

		// Today's date is rebuilt as a "yyyy-MM-dd 00:00:00" string and parsed back in the default
		// time zone, which sets ca1 to local midnight. If parsing threw, ca1 would keep the
		// current instant, because the exception is caught and ignored.
		String ts = String.format("%d-%s-%s 00:00:00", y, ms,
				ds);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			ca1.setTime(sdf.parse(ts));
		} catch (Exception e) {
		}

		ca2 = (Calendar) ca1.clone();


		ms = "";
		ds = "";
		// ms and ds are reused here for c's own month and day; only the older-date branch reads
		// them.
		if ((c.get(Calendar.MONTH) + 1) < 10) {
			ms = String.format("0%d", c.get(Calendar.MONTH) + 1);
		} else {
			ms = String.format("%d", c.get(Calendar.MONTH) + 1);
		}
		
		if (c.get(Calendar.DAY_OF_MONTH) < 10) {
			ds = String.format("0%d", c.get(Calendar.DAY_OF_MONTH));
		} else {
			ds = String.format("%d", c.get(Calendar.DAY_OF_MONTH));
		}
		
		// ca2 becomes midnight of the previous day. Calendar.add rolls over month and year
		// boundaries correctly.
		ca2.add(Calendar.DATE, -1);

		// a >= 0 means c is at or after today's midnight, which includes future times. Otherwise,
		// b >= 0 means c falls within yesterday. Example: if c is 23:50 yesterday, a is minus ten
		// minutes and b is positive, so the yesterday label is used.
		long a = c.getTime().getTime() - ca1.getTime().getTime();
		long b = c.getTime().getTime() - ca2.getTime().getTime();

		String ctime = "";
		if (a >= 0) {
			ctime +=EmApplication
					.instance.getResources().getString(R.string.today);
			String sm1 = "";
			String sd1 = "";
			// Hours use HOUR_OF_DAY, so the result is 24-hour time; 9:07 in the evening gives
			// "21:07".
			if (c.get(Calendar.HOUR_OF_DAY) < 10) {
				sm1 = String.format("0%d", c.get(Calendar.HOUR_OF_DAY));
			} else {
				sm1 = String.format("%d", c.get(Calendar.HOUR_OF_DAY));
			}
			
			if (c.get(Calendar.MINUTE) < 10) {
				sd1 = String.format("0%d", c.get(Calendar.MINUTE));
			} else {
				sd1 = String.format("%d", c.get(Calendar.MINUTE));
			}
			
			ctime += String.format("%s:%s", sm1, sd1);

		} else if (b >= 0) {
			ctime +=EmApplication.instance.getResources().getString(R.string.yesterday);
			String sm1 = "";
			String sd1 = "";
			if (c.get(Calendar.HOUR_OF_DAY) < 10) {
				sm1 = String.format("0%d", c.get(Calendar.HOUR_OF_DAY));
			} else {
				sm1 = String.format("%d", c.get(Calendar.HOUR_OF_DAY));
			}
			
			if (c.get(Calendar.MINUTE) < 10) {
				sd1 = String.format("0%d", c.get(Calendar.MINUTE));
			} else {
				sd1 = String.format("%d", c.get(Calendar.MINUTE));
			}
			ctime += String.format("%s:%s", sm1, sd1);

		} else {
			// Older messages show c's own year, month and day only, not today's.
			ctime = String.format("%d-%s-%s ", c.get(Calendar.YEAR),
					ms, ds);
		}

		return ctime;
	}
	
	// 显示详细时间
	public static String getCurrentChatShowTime(Calendar s, Calendar c, boolean isSession, String appType) {
		// 当天显示时间，昨天显示昨天+时间，昨天之前显示年-月-日 时间
		
		Calendar ca1 =  Calendar.getInstance();
		// Uses the same midnight-based split into today, yesterday and older as
		// getCurrentShowTime. The differences: older dates also carry HH:mm, and the five-minute
		// suppression depends on appType.
		Calendar ca2;
		
		Calendar pc =  null;
		boolean isNull=false;
		if (s == null){
			pc = (Calendar) c.clone();
			isNull=true;
		}
		else
			pc = (Calendar) s.clone();
		
		pc.add(Calendar.MINUTE, 5);
		// Null is returned only when s was given, c is at most five minutes after s (or before
		// it), and appType is not exactly "yunapp". A null appType counts as not "yunapp".
		if (c.compareTo(pc) <= 0 && isNull!=true && (appType == null || !appType.equals("yunapp")))
			return null;

		int y = ca1.get(Calendar.YEAR);

		String ms = "";
		String ds = "";
		if ((ca1.get(Calendar.MONTH) + 1) < 10) {
			ms = String.format("0%d", ca1.get(Calendar.MONTH) + 1);
		} else {
			ms = String.format("%d", ca1.get(Calendar.MONTH) + 1);
		}
		
		if (ca1.get(Calendar.DAY_OF_MONTH) < 10) {
			ds = String.format("0%d", ca1.get(Calendar.DAY_OF_MONTH));
		} else {
			ds = String.format("%d", ca1.get(Calendar.DAY_OF_MONTH));
		}

		String ts = String.format("%d-%s-%s 00:00:00", y, ms,
				ds);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			ca1.setTime(sdf.parse(ts));
		} catch (Exception e) {
		}

		ca2 = (Calendar) ca1.clone();
		

		ms = "";
		ds = "";
		if ((c.get(Calendar.MONTH) + 1) < 10) {
			ms = String.format("0%d", c.get(Calendar.MONTH) + 1);
		} else {
			ms = String.format("%d", c.get(Calendar.MONTH) + 1);
		}
		
		if (c.get(Calendar.DAY_OF_MONTH) < 10) {
			ds = String.format("0%d", c.get(Calendar.DAY_OF_MONTH));
		} else {
			ds = String.format("%d", c.get(Calendar.DAY_OF_MONTH));
		}
		
		ca2.add(Calendar.DATE, -1);

		long a =  c.getTime().getTime() -  ca1.getTime().getTime();
		long b =  c.getTime().getTime() -  ca2.getTime().getTime();
		// sm1 and sd1 are declared before the branches because all three branches fill them,
		// including the older-date one.
		String sm1 = "";
		String sd1 = "";
		String ctime = "";
		if (a >= 0) {
			ctime +=  EmApplication
					.instance.getResources().getString(R.string.today);
			if (c.get(Calendar.HOUR_OF_DAY) < 10) {
				sm1 = String.format("0%d", c.get(Calendar.HOUR_OF_DAY));
			} else {
				sm1 = String.format("%d", c.get(Calendar.HOUR_OF_DAY));
			}
			
			if (c.get(Calendar.MINUTE) < 10) {
				sd1 = String.format("0%d", c.get(Calendar.MINUTE));
			} else {
				sd1 = String.format("%d", c.get(Calendar.MINUTE));
			}
			
			ctime += String.format("%s:%s", sm1, sd1);

		} else if (b >= 0) {
			ctime +=EmApplication
					.instance.getResources().getString(R.string.yesterday);
			if (c.get(Calendar.HOUR_OF_DAY) < 10) {
				sm1 = String.format("0%d", c.get(Calendar.HOUR_OF_DAY));
			} else {
				sm1 = String.format("%d", c.get(Calendar.HOUR_OF_DAY));
			}
			
			if (c.get(Calendar.MINUTE) < 10) {
				sd1 = String.format("0%d", c.get(Calendar.MINUTE));
			} else {
				sd1 = String.format("%d", c.get(Calendar.MINUTE));
			}
			ctime += String.format("%s:%s", sm1, sd1);

		} else {
			if (c.get(Calendar.HOUR_OF_DAY) < 10) {
				sm1 = String.format("0%d", c.get(Calendar.HOUR_OF_DAY));
			} else {
				sm1 = String.format("%d", c.get(Calendar.HOUR_OF_DAY));
			}
			
			if (c.get(Calendar.MINUTE) < 10) {
				sd1 = String.format("0%d", c.get(Calendar.MINUTE));
			} else {
				sd1 = String.format("%d", c.get(Calendar.MINUTE));
			}
			// Older messages get the full date followed by the time, for example c's year, month
			// and day, then "09:07".
			ctime = String.format("%d-%s-%s %s:%s", c.get(Calendar.YEAR),
					ms, ds, sm1, sd1);
		}

		return ctime;
	}
	
}
