/*
 * Pulls one page of the corporate directory and merges it into the local department and contact
 * tables. The request carries an anchor, a page size of 100 and, when set, a page number and an
 * init flag. convertJson saves the returned anchor, applies the department list and then the
 * member list, deleting or writing each row by its server id. It returns the server's hasMore
 * flag.
 */
package com.telvatix.common.http.task;

import android.content.Context;
import android.text.TextUtils;

import com.telvatix.businesscall.DumpContacts;
import com.telvatix.businesscall.database.CorpContactDao;
import com.telvatix.businesscall.database.DepartmentDao;
import com.telvatix.common.http.Task;
import com.telvatix.entity.CorpContact;
import com.telvatix.entity.Department;
import com.telvatix.preferences.TeleconferencePreferences;
import com.telvatix.preferences.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorpContactTask extends AbstractTask implements Task {
    private long anchor;
    private int length;
    /**
     * Page to fetch. Page 1 is the default and is not sent as a parameter.
     */
    private int pageNo;

    private boolean isInit;

    private static final int DEFAULT_LENGTH = 100;

    public CorpContactTask(Context context, long anchor, boolean isInit) {
        this(context, anchor, 1);
        this.isInit = isInit;
    }

    public CorpContactTask(Context context, long anchor, int pageNo) {
        super(context, RequestUrl.getcropcontactList);
        this.anchor = anchor;
        this.length = DEFAULT_LENGTH;
        this.pageNo = pageNo;
    }

    @Override
    public void addRequestParams() {
        if (anchor > 0) {
            params.put("anchor", String.valueOf(anchor));
        }
        if (length > 0) {
            params.put("length", String.valueOf(length));
        }
        // Page 1 is left implicit, so only later pages add pageNo.
        if (pageNo > 1) {
            params.put("pageNo", String.valueOf(pageNo));
        }
        // The flag is sent as the string "true" only; a false flag is left out rather than sent.
        if (isInit) {
        	params.put("isInit", String.valueOf(isInit));
        }
    }

    @Override
    public Object convertJson(JSONObject o) throws JSONException {
        DepartmentDao departmentdao = new DepartmentDao(context);
        CorpContactDao ccdao = new CorpContactDao(context);
        // The anchor is saved before any row is applied. optLong gives 0 when the key is missing,
        // and that 0 is stored as is.
        long anchor = o.optLong("anchor");
        TeleconferencePreferences.setCorpContactAnchor(anchor);
        TeleconferencePreferences.save();
        boolean hasMore = o.optBoolean("hasMore");

        JSONArray depArrays = o.optJSONArray("orgList");
        int depCount = depArrays != null ? depArrays.length() : 0;
        int i = 0;
        if (depCount > 0) {
            UserPreferences.load(context);
            // The user's company name is matched against each department name to find the
            // company's own node; if several match, the last one wins.
            String orgName = UserPreferences.getCompanyName();
            String orgSid = null;
            JSONObject depObj;
            String sid, name;
            boolean isParent;
            boolean delete;
            Department department;
            for (i = 0; i < depCount; i++) {
                depObj = depArrays.getJSONObject(i);
                sid = depObj.getString("id");
                name = depObj.getString("name");
                isParent = depObj.getBoolean("isParent");
                delete = depObj.getBoolean("delete");
                if (name.equals(orgName)) {
                    orgSid = sid;
                }
                department = new Department();
                department.setServer_id(sid);
                department.setName(name);
                department.setIsParent(isParent);
                // isParent means "has children" (stored as hasChild); every department gets its
                // parent id, the sid path up to the previous ',' separator
                int index = sid.substring(0, sid.length() - 1).lastIndexOf(
                        ",");
                if (index > 0)
                    department.setParent_id(sid.substring(0, index + 1));
                else
                    department.setParent_id("");
                department.setDelete(delete);
                // A deleted department first loses its staff rows in CorpContactDao and then its
                // own row; otherwise the department is written with put.
                if (delete) {
                    ccdao.deleteDepartStaffs(sid);
                    departmentdao.deleteBySid(sid);
                } else {
                    departmentdao.put(department);
                }
            }
            // Only when a department named like the company was found is its sid handed to
            // setMyCompanyParentId.
            if (!TextUtils.isEmpty(orgSid)) {
                departmentdao.setMyCompanyParentId(orgSid);
            }
        }

        // Unlike orgList, members is required: getJSONArray throws JSONException when it is
        // missing, after the departments have already been written.
        JSONArray memberArray = o.getJSONArray("members");
        int memberCount = memberArray.length();

        if (memberCount > 0) {
            JSONObject memberObj;
            String id;
            boolean delete;
            for (i = 0; i < memberCount; i++) {
                memberObj = memberArray.getJSONObject(i);
                id = memberObj.getString("id");
                delete = memberObj.getBoolean("delete");
                if (delete) {
                    ccdao.deleteBySid(id);
                } else {
                    String name = memberObj.optString("name", "");
                    String mobile = memberObj.getString("mobile");
                    String email = memberObj.optString("email");
                    String orgCode = memberObj.getString("code");
                    boolean sex = memberObj.optBoolean("sex", false);
                    String type = memberObj.getString("type");
                    String address = memberObj.optString("address");

                    CorpContact member = new CorpContact();
                    member.setSId(id);
                    member.setName(name);
                    member.setMobile(mobile);

                    // Called with the app's assets before every getPinYinFromFile lookup.
                    DumpContacts.getHAN_ZI(context.getAssets());
                    String[] rtArray = DumpContacts.getPinYinFromFile(name);
                    String sortkey = rtArray[0];
                    String t9index = rtArray[1];
                    // The T9 search string joins four space-separated parts: the sort key, the
                    // index string, and the T9 code of each of those two.
                    String t9 = new StringBuilder(String.valueOf(sortkey)).append(' ')
                            .append(t9index).append(' ')
                            .append(DumpContacts.toT9Code(sortkey)).append(' ')
                            .append(DumpContacts.toT9Code(t9index)).toString();
                    member.setPinyin(sortkey.toUpperCase());
                    member.setT9(t9);

                    // optString returns an empty string for a missing email, so email is set only
                    // when the server sent a non-empty value.
                    if (!TextUtils.isEmpty(email)) {
                        member.setEmail(email);
                    }
                    member.setDepartment(orgCode);
                    member.setSex(sex ? 1 : 0);
                    member.setType(type);
                    member.setDelete(delete);
                    member.setAddress(address);
                    ccdao.putCorpContact(member);
                }
            }
        }
        return hasMore;
    }
}
