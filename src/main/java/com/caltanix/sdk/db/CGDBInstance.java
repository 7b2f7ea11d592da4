/*
 * Keeps the SDK's SQLite database "cgsdk.db", which has three tables. Language packs are keyed by
 * module and language and returned only when their md5 matches. Social users are keyed by the
 * owning fpid, the social id and the type. Purchase rows use an auto-assigned id and are looked up
 * by sku, purchase token or provider order id. One lazily created instance owns the open helper,
 * and every data method opens the database through it. Each data method catches any exception and
 * logs it through logError, then returns null, an empty list or nothing, so database failures look
 * the same as missing data.
 */
package com.caltanix.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.db.bean.PayThroughCargo;
import com.caltanix.sdk.db.bean.SocialUserBean;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.language.model.BaseLanguageModel;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's local database: downloaded language packs, the social friends whose fpid is
 * known, and the orders of unfinished Google Play purchases.
 */
public class CGDBInstance {
    private static final String TAG = "CGDBInstance";
    private static final String DB_NAME = "cgsdk.db";
    /**
     * Raising this number makes the helper call onUpgrade, which as written leaves the tables as
     * they are.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_LANGUAGE = "language_model";
    private static final String COL_MODULE = "module";
    private static final String COL_LANGUAGE_CODE = "language_code";
    private static final String COL_MD5 = "md5";
    private static final String COL_CONTENT = "content";

    /**
     * current_fpid is the user whose list a row belongs to. sid and social_type identify the
     * social account, and fpid may be null.
     */
    private static final String TABLE_SOCIAL_USER = "social_user";
    private static final String COL_CURRENT_FPID = "current_fpid";
    private static final String COL_SID = "sid";
    private static final String COL_FPID = "fpid";
    private static final String COL_SOCIAL_TYPE = "social_type";
    private static final String COL_USER_NAME = "user_name";
    private static final String COL_PIC_URL = "pic_url";

    private static final String TABLE_PAY_THROUGH_CARGO = "pay_through_cargo";
    /**
     * The order of these columns must match the cursor indexes 0 to 5 read in
     * queryPayThroughCargo.
     */
    private static final String[] PAY_COLUMNS = {"id", "sku_id", "through_cargo", "server_id", "provider_order_id", "purchase_token"};

    /**
     * The field is volatile so that the unlocked first check in getInstance never sees a
     * half-built instance.
     */
    private static volatile CGDBInstance instance;

    private final SQLiteOpenHelper helper;
    private final Gson gson = new Gson();

    private CGDBInstance(Context context) {
        // The application context is used so the helper does not keep an Activity alive. The file
        // is created, and onCreate runs, only on the first get*Database call.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The key leaves out md5, so each module and language has one row. Storing a new
                // version replaces the old row through CONFLICT_REPLACE.
                db.execSQL("CREATE TABLE " + TABLE_LANGUAGE + " ("
                        + COL_MODULE + " TEXT NOT NULL, "
                        + COL_LANGUAGE_CODE + " TEXT NOT NULL, "
                        + COL_MD5 + " TEXT NOT NULL, "
                        + COL_CONTENT + " TEXT, "
                        + "PRIMARY KEY (" + COL_MODULE + ", " + COL_LANGUAGE_CODE + "))");
                db.execSQL("CREATE TABLE " + TABLE_SOCIAL_USER + " ("
                        + COL_CURRENT_FPID + " TEXT NOT NULL, "
                        + COL_SID + " TEXT NOT NULL, "
                        + COL_FPID + " TEXT, "
                        + COL_SOCIAL_TYPE + " TEXT NOT NULL, "
                        + COL_USER_NAME + " TEXT, "
                        + COL_PIC_URL + " TEXT, "
                        + "PRIMARY KEY (" + COL_CURRENT_FPID + ", " + COL_SID + ", " + COL_SOCIAL_TYPE + "))");
                // AUTOINCREMENT ids start at 1, which lets addPayThroughCargo treat id 0 as a row
                // that has not been stored yet.
                db.execSQL("CREATE TABLE " + TABLE_PAY_THROUGH_CARGO + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "sku_id TEXT, through_cargo TEXT, server_id TEXT, provider_order_id TEXT, purchase_token TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static CGDBInstance getInstance() {
        if (instance == null) {
            synchronized (CGDBInstance.class) {
                if (instance == null) {
                    // The active context must be available on the first call, and a null context
                    // fails here without being caught.
                    instance = new CGDBInstance(ContextConstantUtils.getActiveContext());
                }
            }
        }
        return instance;
    }

    /**
     * The stored pack of this module and language if it is the version md5 names, else null.
     */
    public <T extends BaseLanguageModel> T getModel(String module, String md5, String languageCode, Class<T> clazz) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            // md5 is part of the filter, so a stored older version reads as missing and the method
            // returns null.
            cursor = db.query(TABLE_LANGUAGE, new String[]{COL_CONTENT},
                    COL_MODULE + "=? AND " + COL_LANGUAGE_CODE + "=? AND " + COL_MD5 + "=?",
                    new String[]{module, languageCode, md5}, null, null, null);
            if (cursor.moveToFirst()) {
                // The primary key allows at most one matching row. A JSON parse failure is caught
                // below and also gives null.
                return gson.fromJson(cursor.getString(0), clazz);
            }
        } catch (Exception e) {
            logError("getModel", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Stores the pack as its module's pack for its language, replacing an older version.
     */
    public <T extends BaseLanguageModel> void setOrUpdateModel(T model, Class<T> clazz) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COL_MODULE, model.getModel());
            values.put(COL_LANGUAGE_CODE, model.getLanguageCode());
            values.put(COL_MD5, model.getLanguageMd5());
            values.put(COL_CONTENT, gson.toJson(model, clazz));
            // Say module "account"/"en" is stored with md5 a and a pack with md5 b is stored. The
            // row is replaced, and getModel with md5 a then returns null.
            db.insertWithOnConflict(TABLE_LANGUAGE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            logError("setOrUpdateModel", e);
        }
    }

    /**
     * Removes every stored friend of this type for the user uid.
     */
    public void deleteSocialUser(String uid, String type) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // Every sid of this type is removed, not just one friend, so a full list can be
            // written back afterwards.
            db.delete(TABLE_SOCIAL_USER, COL_CURRENT_FPID + "=? AND " + COL_SOCIAL_TYPE + "=?",
                    new String[]{uid, type});
        } catch (Exception e) {
            logError("deleteSocialUser", e);
        }
    }

    public void addSocialUsers(List<SocialUserBean> users) {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            // All rows commit together. If one insert throws, setTransactionSuccessful is skipped
            // and endTransaction rolls back the whole batch. An empty list commits nothing.
            db.beginTransaction();
            for (SocialUserBean user : users) {
                ContentValues values = new ContentValues();
                values.put(COL_CURRENT_FPID, user.getCurrentFpid());
                values.put(COL_SID, user.getSid());
                values.put(COL_FPID, user.getFpid());
                values.put(COL_SOCIAL_TYPE, user.getSocialType());
                values.put(COL_USER_NAME, user.getUserName());
                values.put(COL_PIC_URL, user.getPicUrl());
                // A row with the same uid, sid and type is replaced, which updates its name, fpid
                // and picture.
                db.insertWithOnConflict(TABLE_SOCIAL_USER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            logError("addSocialUsers", e);
        } finally {
            // The check covers the case where getWritableDatabase or beginTransaction threw before
            // any transaction was open.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * The stored friend sid of this type for the user uid, or null.
     */
    public SocialUserBean getSocialUserBySid(String uid, String sid, String type) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            // The column order matches the getString indexes read below.
            cursor = db.query(TABLE_SOCIAL_USER,
                    new String[]{COL_CURRENT_FPID, COL_SID, COL_FPID, COL_SOCIAL_TYPE, COL_USER_NAME, COL_PIC_URL},
                    COL_CURRENT_FPID + "=? AND " + COL_SID + "=? AND " + COL_SOCIAL_TYPE + "=?",
                    new String[]{uid, sid, type}, null, null, null);
            if (cursor.moveToFirst()) {
                SocialUserBean user = new SocialUserBean();
                user.setCurrentFpid(cursor.getString(0));
                user.setSid(cursor.getString(1));
                user.setFpid(cursor.getString(2));
                user.setSocialType(cursor.getString(3));
                user.setUserName(cursor.getString(4));
                user.setPicUrl(cursor.getString(5));
                return user;
            }
        } catch (Exception e) {
            logError("getSocialUserBySid", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** Stores the order: a new row when its id is 0 (the id is then set), else the row of its id. */
    public void addPayThroughCargo(PayThroughCargo row) {
        try {
            ContentValues values = new ContentValues();
            values.put("sku_id", row.getSku_id());
            values.put("through_cargo", row.getThrough_cargo());
            values.put("server_id", row.getServer_id());
            values.put("provider_order_id", row.getProvider_order_id());
            values.put("purchase_token", row.getPurchase_token());
            SQLiteDatabase db = helper.getWritableDatabase();
            if (row.getId() == 0) {
                // insert returns the new row id, or -1 when it fails, and that value is stored in
                // the row either way.
                row.setId(db.insert(TABLE_PAY_THROUGH_CARGO, null, values));
            } else {
                // When no row has this id, the update changes nothing and nothing is inserted.
                db.update(TABLE_PAY_THROUGH_CARGO, values, "id=?", new String[]{String.valueOf(row.getId())});
            }
        } catch (Exception e) {
            logError("addPayThroughCargo", e);
        }
    }

    public List<PayThroughCargo> getThroughCargoBySKU(String sku) {
        return queryPayThroughCargo("sku_id=?", sku);
    }

    public List<PayThroughCargo> getThroughCargoByPurchaseToken(String purchaseToken) {
        return queryPayThroughCargo("purchase_token=?", purchaseToken);
    }

    public List<PayThroughCargo> getThroughCargoByProviderOrderId(String providerOrderId) {
        return queryPayThroughCargo("provider_order_id=?", providerOrderId);
    }

    /** Removes the orders of the purchase token; "" removes the orders that have no purchase yet. */
    public void deletePayThroughCargoByToken(String purchaseToken) {
        try {
            if (purchaseToken == null || purchaseToken.isEmpty()) {
                // A null or empty token matches rows whose purchase_token is NULL or ''. These are
                // orders recorded before a purchase token existed.
                helper.getWritableDatabase().delete(TABLE_PAY_THROUGH_CARGO, "purchase_token IS NULL OR purchase_token=''", null);
            } else {
                helper.getWritableDatabase().delete(TABLE_PAY_THROUGH_CARGO, "purchase_token=?", new String[]{purchaseToken});
            }
        } catch (Exception e) {
            logError("deletePayThroughCargoByToken", e);
        }
    }

    public void deletePayThroughCargoByObject(PayThroughCargo row) {
        try {
            // A row that was never stored has id 0, which no AUTOINCREMENT row has, so nothing is
            // removed.
            helper.getWritableDatabase().delete(TABLE_PAY_THROUGH_CARGO, "id=?", new String[]{String.valueOf(row.getId())});
        } catch (Exception e) {
            logError("deletePayThroughCargoByObject", e);
        }
    }

    /** The orders where the column equals value, oldest first; none for a null value. */
    private List<PayThroughCargo> queryPayThroughCargo(String selection, String value) {
        List<PayThroughCargo> rows = new ArrayList<>();
        // A null value is handled before the query so that it never reaches the argument binding,
        // and the caller gets an empty list.
        if (value == null) {
            return rows;
        }
        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().query(TABLE_PAY_THROUGH_CARGO, PAY_COLUMNS, selection,
                    new String[]{value}, null, null, "id");
            while (cursor.moveToNext()) {
                PayThroughCargo row = new PayThroughCargo();
                row.setId(cursor.getLong(0));
                row.setSku_id(cursor.getString(1));
                row.setThrough_cargo(cursor.getString(2));
                row.setServer_id(cursor.getString(3));
                row.setProvider_order_id(cursor.getString(4));
                row.setPurchase_token(cursor.getString(5));
                rows.add(row);
            }
        } catch (Exception e) {
            logError("queryPayThroughCargo", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rows;
    }

    private static void logError(String method, Exception e) {
        // e.getMessage() may be null, in which case the log text ends in "null".
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.DB_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .methodName(method)
                .logs(method + " error:" + e.getMessage())
                .build());
    }
}
