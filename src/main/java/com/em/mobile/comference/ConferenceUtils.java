/*
 * Static helpers for a conference-call screen: they build the member and phone-number payloads a
 * conference request needs, either as fastjson arrays or as hand-assembled strings, and decide
 * from a returned ConferenceInfo whether a meeting may start. Three of the four list builders mark
 * the host, either by list position or by a phone number matching the creator's, so callers must
 * put the creator first or pass the creator's number. initCompere derives the logged-in user's own
 * entry through EmApplication and EmMainActivity. Other helpers walk Node father chains, cut names
 * at a hyphen, route person data through setPerson2Map or open the soft keyboard.
 */
package com.em.mobile.comference;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.em.mobile.EmMainActivity;
import com.em.mobile.bean.Node;
import com.em.mobile.comference.bean.ConferenceInfo;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.NumberUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConferenceUtils
{

    private static final String TAG = ConferenceUtils.class.getSimpleName();


    /**
     * 【递归】沿父级部门向上调用
     */
    public static boolean hasNodeChecked(Node node)
    {
        // Recurses toward the root through father; the only exit is reaching a null node, which
        // returns false, and recursion depth equals the length of the chain.
        if (node == null)
        {
            return false;
        }

        return hasNodeChecked(node.father);

    }


    /**
     * 【递归】逐级遍历所有父级部门
     * 
     */
    public static void removeDepartmentByFather(Node node)
    {
        if (node == null)
        {
            return;
        }
        String fatherId = String.valueOf(node.id);

        // 先找到父类
        Node father = node.father;

        removeDepartmentByFather(father);

    }


    /**
     * 【递归】逐级遍历父级部门，直到没有父级
     * 
     * @param node
     */
    public static void putFature2NotAll(Node node)
    {
        if (node == null)
        {
            Log.d(TAG, "node==null");
            return;
        }

        Node father = node.father;
        // Stops at the root, logging which end case was hit: a null start node or a node without a
        // father.
        if (father == null)
        {
            Log.d(TAG, "father==null");
            return;
        }

        putFature2NotAll(father);

    }


    /**
     * 逐级遍历父级部门，直到没有父级
     * 
     * @param node
     */
    public static void putFature2NotAll2(Node node)
    {
        // Iterative form of the same walk: moves the local node up one level per pass until it
        // becomes null, so a deep chain costs no stack.
        while (node != null)
        {
            node = node.father;
        }

    }


    /**
     * 创建参加会议人员列表
     * 
     * @param personList
     * @return
     */
    public static JSONArray createConferenceMemberList(List<ConferencePerson> personList)
    {
        // A null list returns null, while an empty list returns an empty array.
        JSONArray memberList = null;
        if (personList != null)
        {
            memberList = new JSONArray();
            for (int i = 0; i < personList.size(); i++)
            {
                ConferencePerson conferencePerson = personList.get(i);
                JSONObject member = new JSONObject();
                member.put("phoneNumber", conferencePerson.getPhoneNumber());
                // Index 0 is taken as the creator: for three persons the partyType/isCreator pairs
                // come out 1/1, 0/0, 0/0.
                if (i == 0)
                {
                    member.put("partyType", 1);
                    member.put("isCreator", 1);
                }
                else
                {
                    member.put("partyType", 0);
                    member.put("isCreator", 0);
                }

                // Email and the contact fields get fixed values for every member: empty email,
                // contactId 0 and contactSource 0.
                member.put("partyEmail", "");
                member.put("partyName", conferencePerson.getName());
                member.put("contactId", 0);
                member.put("contactSource", 0);
                memberList.add(member);
            }
        }

        return memberList;
    }


    /**
     * 生成会议号码列表（数组对象），号码与创建者手机号相同的标记为主持人
     * 
     * @phoneOfCreater 创建者手机号
     * @返回值：号码列表
     */
    public static JSONArray createPhoneNumList(List<ConferencePerson> persons,
            String phoneOfCreater)
    {
        JSONArray phoneNoList = null;
        if (persons != null)
        {
            phoneNoList = new JSONArray();
            for (ConferencePerson conferencePerson : persons)
            {
                JSONObject phoneNo = new JSONObject();
                phoneNo.put("phoneNumber", conferencePerson.getPhoneNumber());

                // Both numbers must be non-empty and equal for host 1; with creator "123" and
                // numbers "123", "456", "123" the flags are 1, 0, 1, so every duplicate of the
                // creator's number becomes a host.
                if (!TextUtils.isEmpty(phoneOfCreater)
                        && !TextUtils.isEmpty(conferencePerson.getPhoneNumber())
                        && conferencePerson.getPhoneNumber().equals(
                                phoneOfCreater))
                {
                    phoneNo.put("host", 1);
                }
                else
                {
                    phoneNo.put("host", 0);
                }

                phoneNoList.add(phoneNo);
            }
        }

        return phoneNoList;
    }


    /**
     * 生成指定用户列表的会议参数，第一个成员为主持人
     * 
     * @userlist 会议成员
     * @returt 返回会议的字符串
     */
    public static String produceContent4Conference(List<ConferencePerson> userlist)
    {
        // Builds a JSON-like text by hand with unquoted keys; numbers 111, 222, 333 give
        // {hostPhone:"111",contacts:["111","222","333"]}, so the host is also listed among the
        // contacts.
        StringBuffer content = new StringBuffer();
        content.append("{");
        // A null list throws NullPointerException and an empty list throws
        // IndexOutOfBoundsException at get(0).
        int size = userlist.size();
        // A single person needs its own branch because the loop tests the last index before index
        // 0, so a lone entry would never write the contacts:[ opener.
        if (size == 1)
        {
            content.append("hostPhone:").append('"')
                    .append(userlist.get(0).getPhoneNumber())
                    .append('"').append(",").append("contacts:[")
                    .append('"').append(userlist.get(0).getPhoneNumber())
                    .append('"').append("]}");
            return content.toString();
        }
        else
        {
            content.append("hostPhone:");
            content.append('"');
            content.append(userlist.get(0).getPhoneNumber());
            content.append('"');
            content.append(",");
        }
        for (int i = 0; i < userlist.size(); i++)
        {

            // The last entry closes the array and the object; testing it first keeps a trailing
            // comma off the final number.
            if (i == userlist.size() - 1)
            {
                content.append('"');
                content.append(userlist.get(i).getPhoneNumber());
                content.append("\"");
                content.append("]}");
            }
            else if (i == 0)
            {
                content.append("contacts:[");
                content.append('"');
                content.append(userlist.get(i).getPhoneNumber());
                content.append('"');
                content.append(",");
            }
            else
            {
                content.append('"');
                content.append(userlist.get(i).getPhoneNumber());
                content.append('"');
                content.append(",");
            }
        }
        return content.toString();

    }


    /**
     * 生成指定用户列表的外呼会议参数
     * 
     * @userlist 会议成员
     * @return 返回会议的字符串
     */
    public static String produceContent4ConferenceOutCall(
            List<ConferencePerson> userlist)
    {
        // Unlike produceContent4Conference every key and value is quoted: numbers 111 and 222 give
        // {"partition":[{"phoneNo":"111","host":"0"},{"phoneNo":"222","host":"0"}]}, and an empty
        // list gives {"partition":[]}.
        StringBuffer content = new StringBuffer();
        content.append("{");
        content.append('"');
        content.append("partition");
        content.append('"');
        content.append(":");

        content.append("[");

        for (int i = 0; i < userlist.size(); i++)
        {
            // The first object has no leading comma and each later one is prefixed with one; every
            // entry gets host "0" as a string.
            if (i == 0)
            {
                content.append("{");
                content.append('"');
                content.append("phoneNo");
                content.append('"');
                content.append(":");

                content.append('"');
                content.append(userlist.get(i).getPhoneNumber());
                content.append('"');
                content.append(",");

                content.append('"');
                content.append("host");
                content.append('"');
                content.append(":");
                content.append('"');
                content.append("0");
                content.append('"');
                content.append("}");

            }
            else
            {
                content.append(",");
                content.append("{");
                content.append('"');
                content.append("phoneNo");
                content.append('"');
                content.append(":");

                content.append('"');
                content.append(userlist.get(i).getPhoneNumber());
                content.append('"');
                content.append(",");

                content.append('"');
                content.append("host");
                content.append('"');
                content.append(":");
                content.append('"');
                content.append("0");
                content.append('"');
                content.append("}");
            }

        }

        content.append("]}");

        return content.toString();

    }


    /**
     * Builds the host entry for the logged-in user and returns null when the account id, the
     * person record, any number at all or a valid mobile number is missing.
     */
    public static ConferencePerson initCompere()
    {
        // 1.添加本人
        String jid_account = EmApplication.getInstance().getUserId_2();
        if (jid_account == null)
        {
            return null;
        }

        PersonInfo p = EmMainActivity.getPerson(jid_account);
        if (p == null)
        {
            return null;
        }

        ConferencePerson conferencePerson = new ConferencePerson();
        PersonInfo person = p;
        String name = null;
        String number = null;
        if (person != null)
        {
            // Mobile is preferred; telephone is used only when mobile is null, not when it is
            // empty.
            number = person.getMobile();
            if (number == null)
            {
                number = person.getTelephone();
            }

            if (number == null)
            {
                Log.d(TAG, "无电话号码");
                return null;
            }
            // Only a leading +86 is removed, then every non-digit goes, so "+86 139-12" becomes
            // "13912" before the NumberUtils.isMobileNO check.
            if (number.indexOf("+86") == 0)
            {
                // 去掉+86
                number = number.substring(3, number.length());
            }
            // 去掉非数字字符
            number = number.replaceAll("[^0-9]", "");
            boolean isPhoneNo = NumberUtils.isMobileNO(number);
            if (!isPhoneNo)
            {
                Log.d(TAG, "号码不符合规则 number=" + number);
                return null;
            }

            name = person.getName();
        }
        // 转换选中联系人
        conferencePerson.setJid(jid_account);
        conferencePerson.setName(name);
        conferencePerson.setType(0);
        conferencePerson.setPhoneNumber(number);
        return conferencePerson;

    }


    /**
     * Normalises the number with NumberUtils.filterMobile and logs it; when flag is true the
     * arguments are copied into a new ConferencePerson, and with flag false only the filter and
     * log run.
     */
    public static void setPerson2Map(boolean flag,
            String userId_2, Integer iconDown, String name, String number)
    {
        number = NumberUtils.filterMobile(number);
        Log.d(TAG, "setPerson2Map() phoneNumber=" + number);
        ConferencePerson tempPerson;

        if (flag)
        {
            tempPerson = new ConferencePerson();
            tempPerson.setJid(userId_2);
            tempPerson.setName(name);
            tempPerson.setPhoneNumber(number);
            tempPerson.setType(iconDown);
        }
    }


    /**
     * 添加选中人
     */
    public static void addPerson2Map(String userId_2, Integer iconDown,
            String name, Bitmap head, String number)
    {
        setPerson2Map(true, userId_2, iconDown, name, number);
    }


    /**
     * 添加选中人
     */
    public static void addPerson2Map(ConferencePerson person)
    {
        // person must be non-null; its fields are unpacked and routed through setPerson2Map with
        // flag true.
        setPerson2Map(true, person.getJid(), person.getType(),
                person.getName(), person.getPhoneNumber());
    }


    /**
     * 移除选中人
     */
    public static void removePerson2Map(String number)
    {
        setPerson2Map(false, null, null, null, number);
    }


    /**
     * Keeps the text before the first hyphen: "abc-def-g" gives "abc", "-x" gives an empty string,
     * and null or hyphen-free names come back unchanged.
     */
    public static String filterName(String name)
    {
        if (name != null && name.contains("-"))
        {
            return name.substring(0, name.indexOf("-"));
        }
        return name;
    }


    public static void showSoftInput(final Activity activity,
            final EditText editText)
    {
        // Schedules the keyboard request 300 ms later on a new Timer, so the InputMethodManager
        // call runs on that timer's thread rather than the caller's; each call starts its own
        // Timer.
        new Timer().schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                InputMethodManager inputManager = (InputMethodManager) activity
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 0);
            }

        }, 300);
    }


    /**
     * 判断返回的信息：type == 1 可以发起会议；type == 2 且 netMeetingType == 1 可以发起会议；其他不发起会议
     * 
     * @return
     */
    public static boolean isCanCreateMeeting(ConferenceInfo conferenceInfo)
    {
        // Requires error code exactly "0" (a null info or any other code returns false), then
        // allows meetingType 1 outright, or meetingType 2 only with netMeetingType 1; meetingType
        // 2 with netMeetingType 0 falls through to false.
        if (conferenceInfo != null && "0".equals(conferenceInfo.getErrorCode()))
        {
            if (conferenceInfo.getMeetingType() == 1)
            {
                // 可以发起会议
                return true;

            }
            else
            {
                if (conferenceInfo.getMeetingType() == 2
                        && conferenceInfo.getNetMeetingType() == 1)
                {
                    // 可以

                    return true;
                }

            }
        }
        else
        {
            return false;
        }
        return false;
    }

}
