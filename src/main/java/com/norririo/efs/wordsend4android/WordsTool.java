/*
 * Provides helpers for a vocabulary app. They wrap an SQLite cursor, create or copy databases,
 * move word rows between a source word list and userwords.db, read GBK text slices out of bundled
 * asset files, and draw random indexes. An instance holds one database handle and one cursor. Each
 * query variant of OpenDB closes the previous pair, runs its query and leaves the cursor on the
 * first row, so GetField and GetBlobStr read that row until MoveNext or CloseDB. The static
 * routines each build a fresh WordsTool, read the current user and book from options.db, and then
 * query userwords.db by user and word to decide whether to insert, delete or update. The asset
 * buffers are static, loaded lazily once per process and shared by every instance.
 */
package com.norririo.efs.wordsend4android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class WordsTool {

    /**
     * Each buffer holds the whole content of one asset file. Its Get...Text method fills it on
     * first use and keeps it for the life of the process; null means not loaded yet.
     */
    private static byte[] m_englishBuffer = null;
    private static byte[] m_sampleBuffer = null;
    private static byte[] m_phraseBuffer = null;

    /**
     * These two follow the same lazy, load-once rule as the three buffers above, for the variable
     * and relative assets.
     */
    private static byte[] m_variableBuffer = null;
    private static byte[] m_relativeBuffer = null;

    /**
     * Each OpenDB call reassigns db; the variants that take a query first close the db and c that
     * an earlier call left, then reassign c too.
     */
    private SQLiteDatabase db = null;
    /**
     * Stays null until a query variant of OpenDB reaches rawQuery. MoveNext, GetField and
     * GetBlobStr all dereference it, so they need such an open first.
     */
    private Cursor c = null;

    /**
     * Unlike the query variants, this one neither closes an earlier handle nor touches c, so a
     * cursor from a previous query on this instance stays as it was.
     */
    public boolean OpenDB(Activity ac, String dbName) {
        db = ac.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        return db.isOpen(); //opened
    }

    /**
     * Returns true only when the database opens and the query yields at least one row, with the
     * cursor then on that first row. Any exception is swallowed and gives false, so callers cannot
     * tell a failure from an empty result. On zero rows db stays open, which the callers rely on
     * to run Exec right after a failed lookup.
     */
    public boolean OpenDB(Activity ac, String dbName, String strSQL) {
        boolean ret = false;
        // Closing first releases the handle and cursor left by an earlier call on the same
        // instance. That is what lets one WordsTool run several queries one after another without
        // explicit CloseDB calls between them.
        CloseDB();
        try {
            db = ac.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            if (db.isOpen()) {
                c = db.rawQuery(strSQL,null);
                ret = (c.moveToNext());
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Closes the cursor before its database. Both fields keep their references afterwards; the
     * next query variant of OpenDB reassigns them.
     */
    public void CloseDB() {
        if (c != null) {
            c.close();
        }
        if (db != null) {
            db.close();
        }
    }

    /**
     * Advances the cursor left by OpenDB and returns false once it moves past the last row.
     */
    public boolean MoveNext() {
        return c.moveToNext();
    }

    /**
     * Resolves the column by name in the cursor's current row, so it works whatever the column
     * order is.
     */
    public String GetField(String strFieldname) {
        return c.getString(c.getColumnIndex(strFieldname));
    }

    /**
     * Column numbers follow the declared table order. In wordslist, 1 is word, 2 pron, 3 chinese,
     * 4 english and so on up to 8 relation. In options, 2 is keyvalue, which is why callers read
     * GetField(2) after a keyname lookup.
     */
    public String GetField(int nFieldNo) {
        return c.getString(nFieldNo);
    }

    /**
     * Reads the column as a BLOB and turns its bytes into text through GetChineseText's GBK
     * decoding.
     */
    public String GetBlobStr(int nFieldNo) {
        byte[] val = c.getBlob(nFieldNo);
        return GetChineseText(val);
    }

    /**
     * Same as the numbered variant, but the column is located by name in the current row.
     */
    public String GetBlobStr(String strFieldname) {
        byte[] val = c.getBlob(c.getColumnIndex(strFieldname));
        return GetChineseText(val);
    }

    /**
     * Returns false only when no database is open. A failing statement is printed and the method
     * still returns true, so the result shows only whether a handle existed.
     */
    public boolean Exec(String strSQL) {
        boolean ret = true;
        if (db != null) {
            try {
                db.execSQL(strSQL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            ret = false;
        }
        return ret;
    }

    /**
     * Same flow as the three-argument variant, but the values in args are bound to the ?
     * placeholders in order.
     */
    public boolean OpenDB(Activity ac, String dbName, String strSQL, String[] args) {
        boolean ret = false;
        CloseDB();
        try {
            db = ac.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            if (db.isOpen()) {
                c = db.rawQuery(strSQL, args);
                ret = (c.moveToNext());
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Binds args to the ? placeholders. The static routines pass String arrays here, so every
     * value is bound as text.
     */
    public boolean Exec(String strSQL, Object[] args) {
        boolean ret = true;
        if (db != null) {
            try {
                db.execSQL(strSQL, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            ret = false;
        }
        return ret;
    }

    /**
     * Passes strCode through NdkJniUtils.Decode to get a position and a length, then returns that
     * many bytes of the sample asset decoded as GBK. Returns "" when the decoded string is 10
     * characters or shorter, or when any step throws.
     */
    public String GetSampleText(Activity ac, String strCode) {
        String fileName = "wordsend.smp"; // 你想要读取的文件名

        String str = "";

        try {
            // The asset is read once. The buffer is sized from available(), and a single read call
            // fills it.
            if(m_sampleBuffer == null) {
                InputStream is = ac.getResources().getAssets().open(fileName);
                int lenght = is.available();//有多少个entry
                m_sampleBuffer = new byte[lenght];//新建一个字节数组用来存放这些entry
                is.read(m_sampleBuffer); //将文件中的数据读到一个字节数组中
                is.close();
            }

            String str2 = NdkJniUtils.Decode(strCode);
            // The first ten characters are the byte offset and the rest is the length. For
            // example, "0000001234" followed by "56" gives pos 1234 and len 56, so bytes 1234 to
            // 1289 are copied.
            if(str2.length()>10) {
                int pos = Integer.parseInt(str2.substring(0, 10));
                int len = Integer.parseInt(str2.substring(10));

                int i, j;
                byte[] pl = new byte[len];
                // An offset or length that runs past the buffer end throws inside the try, and the
                // method then returns "".
                for (i = pos, j = 0; i < pos + len; i++, j++) {
                    pl[j] = m_sampleBuffer[i];
                }
                // The asset bytes are GBK, so they are decoded with that charset rather than the
                // platform default.
                str = new String(pl, "GBK");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }


    /**
     * Uses the same position-and-length scheme as GetSampleText, applied to the English asset and
     * its own static buffer.
     */
    public String GetEnglishText(Activity ac, String strCode) {
        String fileName = "wordsend.eng"; // 你想要读取的文件名

        String str = "";

        try {
            if(m_englishBuffer == null) {
                InputStream is = ac.getResources().getAssets().open(fileName);
                int lenght = is.available();//有多少个entry
                m_englishBuffer = new byte[lenght];//新建一个字节数组用来存放这些entry
                is.read(m_englishBuffer); //将文件中的数据读到一个字节数组中
                is.close();
            }

            // Integer.parseInt on a non-numeric decoded string throws NumberFormatException, which
            // the catch below turns into an empty result.
            String str2 = NdkJniUtils.Decode(strCode);
            if(str2.length()>10) {
                int pos = Integer.parseInt(str2.substring(0, 10));
                int len = Integer.parseInt(str2.substring(10));

                int i, j;
                byte[] pl = new byte[len];
                for (i = pos, j = 0; i < pos + len; i++, j++) {
                    pl[j] = m_englishBuffer[i];
                }
                str = new String(pl, "GBK");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Uses the same lookup as GetSampleText over the variable asset. The buffer is loaded only on
     * the first call that finds it null.
     */
    public String GetVariableText(Activity ac, String strCode) {
        String fileName = "wordsend.var"; // 你想要读取的文件名

        String str = "";

        try {
            if(m_variableBuffer == null) {
                InputStream is = ac.getResources().getAssets().open(fileName);
                int lenght = is.available();//有多少个entry
                m_variableBuffer = new byte[lenght];//新建一个字节数组用来存放这些entry
                is.read(m_variableBuffer); //将文件中的数据读到一个字节数组中
                is.close();
            }

            String str2 = NdkJniUtils.Decode(strCode);
            if(str2.length()>10) {
                int pos = Integer.parseInt(str2.substring(0, 10));
                int len = Integer.parseInt(str2.substring(10));

                int i, j;
                byte[] pl = new byte[len];
                for (i = pos, j = 0; i < pos + len; i++, j++) {
                    pl[j] = m_variableBuffer[i];
                }
                str = new String(pl, "GBK");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Uses the same lookup as GetSampleText over the phrase asset, with its own static buffer.
     */
    public String GetPhraseText(Activity ac, String strCode) {
        String fileName = "wordsend.phr"; // 你想要读取的文件名

        String str = "";

        try {
            if(m_phraseBuffer == null) {
                InputStream is = ac.getResources().getAssets().open(fileName);
                int lenght = is.available();//有多少个entry
                m_phraseBuffer = new byte[lenght];//新建一个字节数组用来存放这些entry
                is.read(m_phraseBuffer); //将文件中的数据读到一个字节数组中
                is.close();
            }

            String str2 = NdkJniUtils.Decode(strCode);
            if(str2.length()>10) {
                int pos = Integer.parseInt(str2.substring(0, 10));
                int len = Integer.parseInt(str2.substring(10));

                int i, j;
                byte[] pl = new byte[len];
                for (i = pos, j = 0; i < pos + len; i++, j++) {
                    pl[j] = m_phraseBuffer[i];
                }
                str = new String(pl, "GBK");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Uses the same lookup as GetSampleText over the relative asset, with its own static buffer.
     */
    public String GetRelativeText(Activity ac, String strCode) {
        String fileName = "wordsend.rel"; // 你想要读取的文件名

        String str = "";

        try {
            if(m_relativeBuffer == null) {
                InputStream is = ac.getResources().getAssets().open(fileName);
                int lenght = is.available();//有多少个entry
                m_relativeBuffer = new byte[lenght];//新建一个字节数组用来存放这些entry
                is.read(m_relativeBuffer); //将文件中的数据读到一个字节数组中
                is.close();
            }

            String str2 = NdkJniUtils.Decode(strCode);
            if(str2.length()>10) {
                int pos = Integer.parseInt(str2.substring(0, 10));
                int len = Integer.parseInt(str2.substring(10));

                int i, j;
                byte[] pl = new byte[len];
                for (i = pos, j = 0; i < pos + len; i++, j++) {
                    pl[j] = m_relativeBuffer[i];
                }
                str = new String(pl, "GBK");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Builds the schema and seed rows only when checkDataBase finds no file. For userwords.db it
     * creates wordslist plus three sample words. For options.db it creates five tables and the
     * default user and book keys. Any other name just opens and closes an empty database.
     */
    public static void CreateDataBase(Activity ac, String DATABASE_PATH, String dbName) {
        SQLiteDatabase db;
        boolean dbExist = checkDataBase(DATABASE_PATH, dbName);
        String sql;
        if (!dbExist) {
            db = ac.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

            if(db.isOpen()) {
                if(dbName.equals("userwords.db")) {
                    // Later code reads these columns by position, so the order here is binding.
                    // oid is the INTEGER PRIMARY KEY and so becomes the rowid, which the oid
                    // lookups use.
                    sql = "create table wordslist ([wid] integer,word text,pron text,chinese text,english text,sample text,phrase text,vary text,relation text,oid integer PRIMARY KEY,user text,book text,others text)";
                    db.execSQL(sql);
                    // These indexes serve the frequent lookups filtered on user and word.
                    sql = "CREATE INDEX wordslist_index ON wordslist ([user])";
                    db.execSQL(sql);
                    sql = "CREATE INDEX wordslist_index2 ON wordslist ([word])";
                    db.execSQL(sql);

                    // The seed rows omit wid and oid, so SQLite assigns oid. The chinese value is
                    // percent-encoded UTF-8 ending in %00, the form that GetDecodeText decodes and
                    // strips the trailing NUL from.
                    sql = "INSERT INTO [wordslist] ([word],[pron],[chinese],[english],[sample],[phrase],[vary],[relation],[user],[book]) VALUES ('appointment','[2`p0intm2nt]','n.%E4%BB%BB%E5%91%BD%EF%BC%9B%E7%BA%A6%E5%AE%9A%EF%BC%8C%E7%BA%A6%E4%BC%9A%00','QPQPQQMQotQPM4l','-1','QPQPQQlOP6QPP7j','QPQPQPFtM6QPQ3P','QPQPQ3pPo5QPPOM','\u751f\u8bcd\u5e931','cet4_part.db')";
                    db.execSQL(sql);
                    sql = "INSERT INTO [wordslist] ([word],[pron],[chinese],[english],[sample],[phrase],[vary],[relation],[user],[book]) VALUES ('ancestor','[`9nsist2]','n.%E7%A5%96%E5%AE%97%EF%BC%8C%E7%A5%96%E5%85%88%00','QPQPQPp3j6QPQ6P','QPQPQ3j7M3QPQ5l','-1','QPQPQPM6F8QPQQo','QPQPQ3jQnQQPP3n','\u751f\u8bcd\u5e931','cet4_part.db')";
                    db.execSQL(sql);
                    sql = "INSERT INTO [wordslist] ([word],[pron],[chinese],[english],[sample],[phrase],[vary],[relation],[user],[book]) VALUES ('legal','[`li:gl]','a.%E6%B3%95%E5%BE%8B%E7%9A%84%EF%BC%9B%E5%90%88%E6%B3%95%E7%9A%84%00','QPQPP5MPo6QPQOM','QPQPF7Q8jPQPP6P','QPQPMPptnPQPP7o','-1','QPQPF3FPPOQPP5o','\u751f\u8bcd\u5e931','cet4_part.db')";
                    db.execSQL(sql);

                } else if(dbName.equals("options.db")) {
                    // Holds one row per user and book pair with a page number.
                    sql = "create table userbook ([id] integer PRIMARY KEY,user text, book text, bookpage integer,others text)";
                    db.execSQL(sql);
                    sql = "CREATE INDEX userbook_index ON userbook ([user])";
                    db.execSQL(sql);

                    sql = "create table users ([id] integer PRIMARY KEY, user text, others text)";
                    db.execSQL(sql);
                    sql = "CREATE INDEX users_index ON users ([user])";
                    db.execSQL(sql);

                    // Stores key and value pairs. keyname is column 1 and keyvalue is column 2,
                    // which GetField(2) reads everywhere in this class.
                    sql = "create table options ([id] integer PRIMARY KEY,keyname text, keyvalue text)";
                    db.execSQL(sql);
                    sql = "CREATE INDEX keyname_index ON options ([keyname])";
                    db.execSQL(sql);

                    // Generic spare columns. SaveSelBook stores rows here with other1
                    // 'userbookselection', other2 the user, other3 the book name and other4 the
                    // book file.
                    sql = "create table others ([id] integer PRIMARY KEY, other1 text, other2 text, other3 text, other4 text, other5 text)";
                    db.execSQL(sql);

                    sql = "create table scores ([id] integer PRIMARY KEY,user text, book text, bookpage integer, oid integer, score integer,scores text)";
                    db.execSQL(sql);
                    sql = "CREATE INDEX scores_index ON scores ([user])";
                    db.execSQL(sql);
                    sql = "CREATE INDEX scores_index2 ON scores ([book])";
                    db.execSQL(sql);

                    // Seeding one user and a matching curuser key means the curuser lookups find a
                    // row from the first launch on.
                    sql = "INSERT INTO [users] ([user]) VALUES ('\u751f\u8bcd\u5e931')";
                    db.execSQL(sql);
                    sql = "INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('curuser','\u751f\u8bcd\u5e931')";
                    db.execSQL(sql);
                    sql = "INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('curbook','cet4_part.db')";
                    db.execSQL(sql);
                    sql = "INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('curbookname','\u5927\u5b66\u82f1\u8bed\u56db\u7ea7\u7cbe\u9009')";
                    db.execSQL(sql);
                }
                // The handle is closed only inside the isOpen branch; the seed statements run on
                // this local handle, not on an instance field.
                db.close();
            }

        }
    }

    /**
     * Copies the bundled database into place if it doesn't exist yet.
     */
    public static void ProcessDataBase(Activity ac, String DATABASE_PATH, String dbName) {
        // An IOException from the copy is rethrown as Error, an unchecked type that ends the
        // caller unless it catches Error explicitly.
        boolean dbExist = checkDataBase(DATABASE_PATH, dbName);

        if (!dbExist) {
            try {
                copyDataBase(ac, DATABASE_PATH, dbName);
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }

    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the
     * application.
     * @return true if it exists, false if it doesn't
     */
    public static boolean checkDataBase(String DATABASE_PATH, String dbName) {
        boolean bExisting = false;
        try {
            String databaseFilename = DATABASE_PATH + dbName;
            // Uses the application context from BaseApplication, so this check needs no Activity.
            // The result is simply whether that file exists.
            Context ac = BaseApplication.getContext();
            File dbFile = ac.getDatabasePath(databaseFilename);
            bExisting = dbFile.exists();
        } catch (SQLiteException e) {
            //database doesn't exist yet.
        }
        return bExisting;
    }

    /**
     * Copies the database from the raw resource of the same name (without ".db") to DATABASE_PATH.
     * This is done by transferring byte stream.
     */
    public static void copyDataBase(Activity ac, String DATABASE_PATH, String dbName) throws IOException {
        // The target file is DATABASE_PATH followed by dbName, so DATABASE_PATH needs its trailing
        // separator.
        String databaseFilenames = DATABASE_PATH + dbName;

        File dir = new File(DATABASE_PATH);

        // mkdir creates only the last directory level, so the parent directories of DATABASE_PATH
        // must already exist.
        if (!dir.exists()) {
            dir.mkdir();
        }

        //以Java IO流的方式将数据库文件写入到设备当中
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(databaseFilenames);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Resources res = ac.getResources();
        // Removing the last three characters turns "options.db" into "options", the raw resource
        // name looked up in this package.
        int resID = res.getIdentifier(dbName.substring(0,dbName.length()-3), "raw", ac.getPackageName());
        InputStream is = ac.getResources().openRawResource(resID);
        // Copies in 8 KB chunks until read returns 0 or -1, flushing after each write. A read
        // error ends the loop quietly and leaves a partial file behind.
        byte buffer[] = new byte[8192];
        int count = 0;
        try {
            while ((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
                os.flush();
            }
        } catch (IOException e) {
        }

        try {
            is.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }



    }

    /**
     * Returns the app-specific external files directory when external storage is mounted,
     * otherwise the internal files directory. Returns "" for a null Activity or when the chosen
     * directory is null.
     */
    public static String getDiskDataDir(Activity ac)
    {
        //根据app可以操作的权限来确认，创建的文件目录
        if(ac == null) return "";

        String state = Environment.getExternalStorageState();
        File dir;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            //有磁盘卡的情况
            dir = ac.getExternalFilesDir(null);
        } else {
            //只有内存卡的存储目录
            dir = ac.getFilesDir();
        }
        if(dir == null) return "";
        return dir.getPath();
    }

    /**
     * Keeps only the characters that isChinese accepts. For example, "n.abc，好" yields ".，好": 'n',
     * 'a', 'b' and 'c' are dropped, '.' is in the ASCII exceptions, the fullwidth comma is in
     * HALFWIDTH_AND_FULLWIDTH_FORMS, and 好 is a CJK ideograph.
     */
    public static String getChinese(String strName) {
        String strRet = "";
        char[] ch = strName.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            char c = ch[i];
            if (isChinese(c)) {
                strRet += c;
            }
        }
        return strRet;
    }

    /**
     * Encodes as UTF-8 percent escapes in form style, so a space becomes '+'.
     * UnsupportedEncodingException is a subclass of IOException, so on that error the input comes
     * back unchanged.
     */
    public static String GetEncodeText(String str) {
        String strRet = str;
        try {
            strRet = URLEncoder.encode(str,"UTF-8");

        } catch (IOException e) {
        }
        return strRet;
    }

    public static String GetDecodeText(String str) {
        String strRet = str;
        try {
            strRet = URLDecoder.decode(str,"UTF-8");
            if((strRet.length()>0) && (strRet.substring(strRet.length()-1).equals("\ue003"))) {
                strRet = strRet.substring(0,strRet.length()-1);
            }
            if((strRet.length()>0) && (strRet.substring(strRet.length()-1).equals("\0"))) {
                strRet = strRet.substring(0,strRet.length()-1);
            }
        } catch (IOException e) {
        }
        return strRet;
    }

    /**
     * Accepts the CJK ideograph blocks, CJK punctuation, halfwidth and fullwidth forms, general
     * punctuation, and three ASCII marks. Letters and digits are rejected.
     */
    private static boolean isChinese(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || c == '.' || c == ',' || c == ';') {
            return true;
        }
        return false;
    }

    /**
     * Decodes bytes as GBK. If the charset were unavailable, the method would return "".
     */
    private String GetChineseText(byte[] val) {
        String retStr = "";

        try {
            retStr = new String(val, "GBK");
        } catch (UnsupportedEncodingException e) {
        }

        return retStr;
    }

    /**
     * Builds a random permutation of 0 to n-1 by rejection sampling against a seen-flag array, so
     * later picks retry more often. For n = 4, the last pick succeeds on a draw only with
     * probability 1/4. Returns an empty list for n <= 0.
     */
    public static ArrayList getRandomList(int n) {
        ArrayList list = new ArrayList();

        if(n>0) {
            Random rand = new Random();
            boolean[] bool = new boolean[n];
            int num;
            int i;
            for (i = 0; i < n; i++) {
                do {
                    num = rand.nextInt(n);
                } while (bool[num]);
                bool[num] = true;
                list.add(num);
            }
        }

        return list;
    }

    /**
     * Returns n distinct values from 0 to nMax-1 in draw order, retrying any value already taken.
     * The loop ends only when n <= nMax, and nextInt requires nMax > 0.
     */
    public static int[] getRandomInts(int n, int nMax) {
        Random rand = new Random();

        int[] intArray = new int[n];
        int i = 0;
        int j = 0;
        for(j=0; j<intArray.length; j++) {
            intArray[j] = -1;
        }
        int num;
        int nIndex = 0;
        while(i < n) {
            num = rand.nextInt(nMax);
            boolean bExist = false;
            // Searching only the first nIndex slots compares against values already chosen, not
            // against the -1 fill.
            for(j=0; j<nIndex; j++) {
                if(num == intArray[j]) {
                    bExist = true;
                    break;
                }
            }
            if(!bExist) {
                intArray[nIndex] = num;
                nIndex++;
                i++;
            }
        }
        return intArray;
    }

    /**
     * Same as the two-argument variant, but nExist is also rejected. For n = 3, nMax = 4 and
     * nExist = 2, the result is 0, 1 and 3 in random order. When nExist is in range, n may be at
     * most nMax - 1 or the loop cannot finish.
     */
    public static int[] getRandomInts(int n, int nMax, int nExist) {
        Random rand = new Random();

        int[] intArray = new int[n];
        int i = 0;
        int j = 0;
        for(j=0; j<intArray.length; j++) {
            intArray[j] = -1;
        }
        int num;
        int nIndex = 0;
        while(i < n) {
            num = rand.nextInt(nMax);
            boolean bExist = false;
            for(j=0; j<nIndex; j++) {
                if(num == intArray[j]) {
                    bExist = true;
                    break;
                }
            }
            if(num == nExist) bExist = true;
            if(!bExist) {
                intArray[nIndex] = num;
                nIndex++;
                i++;
            }
        }
        return intArray;
    }

    /**
     * Returns a value from 0 to nMax-1. nextInt throws for nMax <= 0.
     */
    public static int getRandomInt(int nMax) {
        Random rand = new Random();

        return rand.nextInt(nMax);
    }

    /**
     * Toggles one source word in the current user's list. If the user already has the word it is
     * deleted and the method returns 1; otherwise it is inserted and returns 2. Returns -1 when
     * dbName has no row with that oid.
     */
    public static int UpdateUserwordsDB(Activity ac, String dbName, int oid) {
        WordsTool tool = new WordsTool();
        int nRet = 0;
        String[] strArray = new String[10];
        String strSQL;

        //获取oid=xxx的数据
        strSQL = String.format("select * from [wordslist] where oid=%d",oid);
        if(tool.OpenDB(ac, dbName, strSQL)) {
            // Indexes 1 to 9 follow the wordslist column order. Index 3, chinese, is read as a GBK
            // BLOB rather than as a plain string.
            for(int i=1; i<10; i++) {
                if(i==3){
                    strArray[i] = tool.GetBlobStr("chinese");
                }else {
                    strArray[i] = tool.GetField(i);
                }
            }
        } else {
            nRet = -1;
        }
        // The source handle must be closed here because the next OpenDB targets a different
        // database file.
        tool.CloseDB();

        //将数据保存到userwords.db相应用户中
        if(nRet != -1){
            // These defaults remain when options.db lacks the matching key row.
            String strCuruser = "生词库1";
            String strCurbook = "cet4_part.db";

            //从options.db中读取相关信息
            strSQL = String.format("select * from [options] where [keyname]='curuser'");
            if(tool.OpenDB(ac, "options.db", strSQL)) {
                strCuruser = tool.GetField(2);
            }
            strSQL = String.format("select * from [options] where [keyname]='curbook'");
            // The second OpenDB closes the handle and cursor from the first, so no CloseDB is
            // needed between the two reads.
            if(tool.OpenDB(ac, "options.db", strSQL)) {
                strCurbook = tool.GetField(2);
            }
            tool.CloseDB();

            //检查userwords.db中相应用户是否存在
            strSQL = "select * from [wordslist] where [user]=? and [word]=?";
            String[] args = new String[]{strCuruser, strArray[1]};
            // The existence check leaves userwords.db open even when it finds no row, so the Exec
            // below runs on that handle before CloseDB.
            if(tool.OpenDB(ac, "userwords.db", strSQL, args)) {
                strSQL = "delete from [wordslist] where [user]=? and [word]=?";
                nRet = 1;
            } else {
                strSQL = "INSERT INTO [wordslist] ([word],[pron],[chinese],[english],[sample],[phrase],[vary],[relation],[user],[book]) VALUES (?,?,?,?,?,?,?,?,?,?)";
                // The chinese text is URL-encoded before storage, matching the encoded form in the
                // seed rows.
                args = new String[]{strArray[1],strArray[2],GetEncodeText(strArray[3]),strArray[4],strArray[5],strArray[6],strArray[7],strArray[8],strCuruser,strCurbook};
                nRet = 2;
            }
            tool.Exec(strSQL, args);
            tool.CloseDB();
        }

        return nRet;
    }

    /**
     * Same toggle as the three-argument variant, with two changes. A non-empty strUser replaces
     * the stored current user. When the source is easydict.db or userwords.db, chinese is read as
     * text and URL-decoded instead of GBK-decoded.
     */
    public static int UpdateUserwordsDB(Activity ac, String dbName, int oid, String strUser) {
        WordsTool tool = new WordsTool();
        int nRet = 0;
        String[] strArray = new String[10];
        String strSQL;

        //获取oid=xxx的数据
        strSQL = String.format("select * from [wordslist] where oid=%d",oid);
        if(tool.OpenDB(ac, dbName, strSQL)) {
            for(int i=1; i<10; i++) {
                if(i==3){
                    strArray[i] = tool.GetBlobStr("chinese");
                    // For these two sources the GBK BLOB read above is overwritten by the decoded
                    // text column.
                    if(dbName.equals("easydict.db")) {
                        strArray[i] = GetDecodeText(tool.GetField("chinese"));
                    }
                    if(dbName.equals("userwords.db")) {
                        strArray[i] = GetDecodeText(tool.GetField("chinese"));
                    }
                }else {
                    strArray[i] = tool.GetField(i);
                }
            }
        } else {
            nRet = -1;
        }
        tool.CloseDB();

        //将数据保存到userwords.db相应用户中
        if(nRet != -1){
            String strCuruser = "我的生词库1";
            String strCurbook = "cet4_part.db";

            //从options.db中读取相关信息
            strSQL = String.format("select * from [options] where [keyname]='curuser'");
            if(tool.OpenDB(ac, "options.db", strSQL)) {
                strCuruser = tool.GetField(2);
            }
            strSQL = String.format("select * from [options] where [keyname]='curbook'");
            if(tool.OpenDB(ac, "options.db", strSQL)) {
                strCurbook = tool.GetField(2);
            }
            tool.CloseDB();

            // The override is applied after the options lookups, so an explicit user always wins
            // over curuser.
            if(strUser.length()>0) {
                strCuruser = strUser;
            }
            //检查userwords.db中相应用户是否存在
            strSQL = "select * from [wordslist] where [user]=? and [word]=?";
            String[] args = new String[]{strCuruser, strArray[1]};
            if(tool.OpenDB(ac, "userwords.db", strSQL, args)) {
                strSQL = "delete from [wordslist] where [user]=? and [word]=?";
                nRet = 1;

                // When a user is named and the word already exists, nothing is deleted and the
                // method returns 3. An empty statement goes to Exec, whose catch absorbs any
                // failure.
                if(strUser.length()>0) {
                    strSQL = "";
                    args = new String[0];
                    nRet = 3; //指定用户时，已存在的生词不删除，返回nRet=3
                }
            } else {
                strSQL = "INSERT INTO [wordslist] ([word],[pron],[chinese],[english],[sample],[phrase],[vary],[relation],[user],[book]) VALUES (?,?,?,?,?,?,?,?,?,?)";
                args = new String[]{strArray[1],strArray[2],GetEncodeText(strArray[3]),strArray[4],strArray[5],strArray[6],strArray[7],strArray[8],strCuruser,strCurbook};
                nRet = 2;
            }
            tool.Exec(strSQL, args);
            tool.CloseDB();
        }
        return nRet;
    }

    /**
     * Looks the word up by text instead of oid, and only ever adds. Returns 2 after inserting, 0
     * when the user already has the word, and -1 when dbName lacks the word.
     */
    public static int AddToUserwordsDB(Activity ac, String dbName, String strWord) {
        WordsTool tool = new WordsTool();
        int nRet = 0;
        String[] strArray = new String[10];
        String strSQL;

        //获取word=xxx的数据
        strSQL = "select * from [wordslist] where [word]=?";
        if(tool.OpenDB(ac, dbName, strSQL, new String[]{strWord})) {
            for(int i=1; i<10; i++) {
                if(i==3){
                    strArray[i] = tool.GetBlobStr("chinese");
                }else {
                    strArray[i] = tool.GetField(i);
                }
            }
        } else {
            nRet = -1;
        }
        tool.CloseDB();

        //将数据保存到userwords.db相应用户中
        if(nRet != -1){
            String strCuruser = "生词库1";
            String strCurbook = "cet4_part.db";

            //从options.db中读取相关信息
            strSQL = String.format("select * from [options] where [keyname]='curuser'");
            if(tool.OpenDB(ac, "options.db", strSQL)) {
                strCuruser = tool.GetField(2);
            }
            strSQL = String.format("select * from [options] where [keyname]='curbook'");
            if(tool.OpenDB(ac, "options.db", strSQL)) {
                strCurbook = tool.GetField(2);
            }
            tool.CloseDB();

            //检查userwords.db中相应用户是否存在
            strSQL = "select * from [wordslist] where [user]=? and [word]=?";
            // The insert runs only when the lookup finds no row. userwords.db is still open after
            // the failed lookup, so Exec writes to it.
            if(!tool.OpenDB(ac, "userwords.db", strSQL, new String[]{strCuruser, strArray[1]})) {
                strSQL = "INSERT INTO [wordslist] ([word],[pron],[chinese],[english],[sample],[phrase],[vary],[relation],[user],[book]) VALUES (?,?,?,?,?,?,?,?,?,?)";
                nRet = 2;
                tool.Exec(strSQL, new String[]{strArray[1],strArray[2],GetEncodeText(strArray[3]),strArray[4],strArray[5],strArray[6],strArray[7],strArray[8],strCuruser,strCurbook});
            }
            tool.CloseDB();
        }

        return nRet;
    }

    /**
     * Returns 1 when the current user's list in userwords.db contains strWord, otherwise 0.
     */
    public static int isWordInUserwordsDB(Activity ac, String strWord) {
        WordsTool tool = new WordsTool();
        int nRet = 0;
        String strCuruser = "生词库1";
        String strCurbook = "cet4_part.db";
        String strSQL;

        //从options.db中读取相关信息
        strSQL = String.format("select * from [options] where [keyname]='curuser'");
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            strCuruser = tool.GetField(2);
        }
        strSQL = String.format("select * from [options] where [keyname]='curbook'");
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            strCurbook = tool.GetField(2);
        }
        tool.CloseDB();

        //检查userwords.db中相应用户是否存在
        strSQL = "select * from [wordslist] where [user]=? and [word]=?";
        // A match needs both user and word, so the same word under another user does not count.
        if(tool.OpenDB(ac, "userwords.db", strSQL, new String[]{strCuruser, strWord})) {
            nRet = 1;
        }
        tool.CloseDB();

        return nRet;
    }

    /**
     * Toggles strWord in the in-memory list. Returns 1 when it was added and 2 when it was
     * removed; remove drops only the first occurrence.
     */
    public static int UpdateRemovedUserwordsList(String strWord,List<String> removeList) {
        int nRet;
        if(removeList.contains(strWord)){
            removeList.remove(strWord);
            nRet = 2;
        } else {
            removeList.add(strWord);
            nRet = 1;
        }
        return nRet;
    }

    /**
     * Returns 1 when strWord is absent from the list and 0 when it is present.
     */
    public static int isNotInRemovedUserwordsList(String strWord,List<String> removeList) {
        int nRet = 1;
        if(removeList.contains(strWord)){
            nRet = 0;
        }
        return nRet;
    }

    /**
     * Applies the pending removals to userwords.db for the current user. Returns at once for a
     * null or empty list.
     */
    public static void SaveRemovedUserwordsList(Activity ac, List<String> removeList) {
        if((removeList == null) || (removeList.size()== 0)) return;

        WordsTool tool = new WordsTool();
        String strCuruser = "生词库1";
        String strSQL;

        //从options.db中读取相关信息
        strSQL = String.format("select * from [options] where [keyname]='curuser'");
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            strCuruser = tool.GetField(2);
        }
        tool.CloseDB();

        // Each iteration's OpenDB closes the previous handle. The delete statement is chosen only
        // when the lookup finds the row.
        for(int i=0; i<removeList.size(); i++) {
            String strWord = removeList.get(i);
            String[] args = new String[]{strCuruser, strWord};
            strSQL = "select * from [wordslist] where [user]=? and [word]=?";
            if(tool.OpenDB(ac, "userwords.db", strSQL, args)) {
                strSQL = "delete from [wordslist] where [user]=? and [word]=?";
            }
            tool.Exec(strSQL, args);
        }
        tool.CloseDB();

    }

    /**
     * Upserts curbook and curbookname in options. It then records the current user's choice in
     * others, replacing any earlier row for that user.
     */
    public static void SaveSelBook(Activity ac, String strBookname, String strBook) {
        WordsTool tool = new WordsTool();
        String strSQL;

        strSQL = String.format("select * from [options] where [keyname]='curbook'");
        // When no curbook row exists, OpenDB returns false but options.db stays open, so the
        // INSERT below still runs on it.
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            strSQL = "UPDATE [options] set [keyvalue]=? where [keyname]='curbook'";
        }else{
            strSQL = "INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('curbook',?)";
        }
        tool.Exec(strSQL, new String[]{strBook});
        tool.CloseDB();

        strSQL = String.format("select * from [options] where [keyname]='curbookname'");
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            strSQL = "UPDATE [options] set [keyvalue]=? where [keyname]='curbookname'";
        }else{
            strSQL = "INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('curbookname',?)";
        }
        tool.Exec(strSQL, new String[]{strBookname});
        tool.CloseDB();

        strSQL = String.format("select * from [options] where [keyname]='curuser'");
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            String strCuruser = tool.GetField(2);

            //保存用户与书籍的对应关系
            strSQL = "select * from [others] where [other1]='userbookselection' and [other2]=?";
            // curuser has already been copied out of the cursor, so closing here loses nothing
            // before the others lookup.
            tool.CloseDB();
            if(tool.OpenDB(ac, "options.db", strSQL, new String[]{strCuruser})) {
                strSQL = "delete from [others] where [other1]='userbookselection' and [other2]=?";
                tool.Exec(strSQL, new String[]{strCuruser});
            }
            // The insert always runs, after any old pairing for this user has been deleted, so
            // each user keeps one pairing row.
            strSQL = "INSERT INTO [others] ([other1],[other2],[other3],[other4]) VALUES ('userbookselection',?,?,?)";
            tool.Exec(strSQL, new String[]{strCuruser, strBookname, strBook});

        }
        tool.CloseDB();
    }

    /**
     * Stores strUser as curuser, then restores that user's book from the others pairing row
     * written by SaveSelBook. Nothing changes when no pairing exists.
     */
    public static void SaveSelUser(Activity ac, String strUser) {
        WordsTool tool = new WordsTool();
        String strSQL;

        strSQL = String.format("select * from [options] where [keyname]='curuser'");
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            strSQL = "UPDATE [options] set [keyvalue]=? where [keyname]='curuser'";
        }else{
            strSQL = "INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('curuser',?)";
        }

        tool.Exec(strSQL, new String[]{strUser});
        tool.CloseDB();

        //依据当前用户获取书籍，并设为当前书籍
        strSQL = "select * from [others] where [other1]='userbookselection' and [other2]=?";
        if(tool.OpenDB(ac, "options.db", strSQL, new String[]{strUser})) {
            // In others, columns 3 and 4 are other3 (book name) and other4 (book file), matching
            // the order SaveSelBook inserts them in.
            String strBookname = tool.GetField(3);
            String strBook = tool.GetField(4);
            tool.CloseDB();

            strSQL = String.format("select * from [options] where [keyname]='curbook'");
            if(tool.OpenDB(ac, "options.db", strSQL)) {
                strSQL = "UPDATE [options] set [keyvalue]=? where [keyname]='curbook'";
            }else{
                strSQL = "INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('curbook',?)";
            }
            tool.Exec(strSQL, new String[]{strBook});
            tool.CloseDB();

            strSQL = String.format("select * from [options] where [keyname]='curbookname'");
            if(tool.OpenDB(ac, "options.db", strSQL)) {
                strSQL = "UPDATE [options] set [keyvalue]=? where [keyname]='curbookname'";
            }else{
                strSQL = "INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('curbookname',?)";
            }
            tool.Exec(strSQL, new String[]{strBookname});

        }
        tool.CloseDB();
    }

    /**
     * Stores the value under "server_" plus strKeyName. For example, "limitcount" becomes
     * server_limitcount, the key canAddNewUser reads. The write is skipped when the stored value
     * already matches.
     */
    public static void SaveToOptionsDB(Activity ac, String strKeyName, String strKeyValue)
    {
        String sql = "select * from [options] where [keyname]=?";
        WordsTool tool = new WordsTool();
        String[] args;
        if(tool.OpenDB(ac, "options.db", sql, new String[]{"server_" + strKeyName})) {
            if(tool.GetField(2).equals(strKeyValue)) {
                tool.CloseDB();
                return;
            }
            sql = "UPDATE [options] set [keyvalue]=? where [keyname]=?";
            args = new String[]{strKeyValue, "server_" + strKeyName};
        }
        else
        {
            sql = "INSERT INTO [options] ([keyname], [keyvalue]) VALUES (?,?)";
            args = new String[]{"server_" + strKeyName, strKeyValue};
        }
        tool.Exec(sql, args);
        tool.CloseDB();

    }

    /**
     * Shows a one-button alert with a fixed title; its button only dismisses the dialog.
     */
    public static void messageDialog(Activity ac, String strMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ac);
        builder.setMessage(strMsg);
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Same toggle as UpdateUserwordsDB, but both user and word get a "cancel_" prefix, which keeps
     * these rows apart inside the shared wordslist table. For user U and word legal, the row has
     * user "cancel_U" and word "cancel_legal". Returns 1 after delete, 2 after insert and -1 when
     * the oid is missing.
     */
    public static int UpdateCancellistDB(Activity ac, String dbName, int oid) {
        WordsTool tool = new WordsTool();
        int nRet = 0;
        String[] strArray = new String[10];
        String strSQL;

        //获取oid=xxx的数据
        strSQL = String.format("select * from [wordslist] where oid=%d",oid);
        if(tool.OpenDB(ac, dbName, strSQL)) {
            for(int i=1; i<10; i++) {
                if(i==3){
                    strArray[i] = tool.GetBlobStr("chinese");
                }else {
                    strArray[i] = tool.GetField(i);
                }
            }
        } else {
            nRet = -1;
        }
        tool.CloseDB();

        //将数据保存到userwords.db相应用户中
        if(nRet != -1){
            String strCuruser = "生词库1";
            String strCurbook = "cet4_part.db";

            //从options.db中读取相关信息
            strSQL = String.format("select * from [options] where [keyname]='curuser'");
            if(tool.OpenDB(ac, "options.db", strSQL)) {
                strCuruser = tool.GetField(2);
            }
            strSQL = String.format("select * from [options] where [keyname]='curbook'");
            if(tool.OpenDB(ac, "options.db", strSQL)) {
                strCurbook = tool.GetField(2);
            }
            tool.CloseDB();

            //检查userwords.db中相应用户是否存在
            strSQL = "select * from [wordslist] where [user]=? and [word]=?";
            String[] args = new String[]{"cancel_" + strCuruser, "cancel_" + strArray[1]};
            if(tool.OpenDB(ac, "userwords.db", strSQL, args)) {
                strSQL = "delete from [wordslist] where [user]=? and [word]=?";
                nRet = 1;
            } else {
                strSQL = "INSERT INTO [wordslist] ([word],[pron],[chinese],[english],[sample],[phrase],[vary],[relation],[user],[book]) VALUES (?,?,?,?,?,?,?,?,?,?)";
                args = new String[]{"cancel_" + strArray[1],strArray[2],GetEncodeText(strArray[3]),strArray[4],strArray[5],strArray[6],strArray[7],strArray[8],"cancel_" + strCuruser,strCurbook};
                nRet = 2;
            }
            tool.Exec(strSQL, args);
            tool.CloseDB();
        }

        return nRet;
    }

    /**
     * Checks for the prefixed pair that UpdateCancellistDB writes. Returns 1 when found, otherwise
     * 0.
     */
    public static int isWordInCancellistDB(Activity ac, String strWord) {
        WordsTool tool = new WordsTool();
        int nRet = 0;
        String strCuruser = "生词库1";
        String strCurbook = "cet4_part.db";
        String strSQL;

        //从options.db中读取相关信息
        strSQL = String.format("select * from [options] where [keyname]='curuser'");
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            strCuruser = tool.GetField(2);
        }
        strSQL = String.format("select * from [options] where [keyname]='curbook'");
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            strCurbook = tool.GetField(2);
        }
        tool.CloseDB();

        //检查userwords.db中相应用户是否存在
        strSQL = "select * from [wordslist] where [user]=? and [word]=?";
        if(tool.OpenDB(ac, "userwords.db", strSQL, new String[]{"cancel_" + strCuruser, "cancel_" + strWord})) {
            nRet = 1;
        }
        tool.CloseDB();

        return nRet;
    }

    /**
     * Returns true at once when server_booksfree is "1" or buy_date holds a yyyyMMdd number
     * earlier than today's. Otherwise it compares the user count with a limit: 3 by default,
     * replaced by server_limitcount, and raised to 100000 by any buy_easydictfull row. A
     * non-numeric value in these keys throws NumberFormatException out of the method.
     */
    public static boolean canAddNewUser(Activity ac) {
        WordsTool tool = new WordsTool();
        boolean bPurchased = false;
        int nCount = 0;
        int nlimitcount = 3;
        String strSQL;

        strSQL = String.format("select * from [options] where [keyname]='server_booksfree'");
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            String booksfree = tool.GetField(2);
            if(booksfree.equals("0"))
                bPurchased = false;
            if(booksfree.equals("1"))
                bPurchased = true;
        }

        strSQL = String.format("select * from [options] where [keyname]='buy_date'");
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            String buydate = tool.GetField(2);
            if(buydate.length()>0) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                String strDate = formatter.format(curDate);
                // Both dates are eight-digit yyyyMMdd integers, so numeric order matches calendar
                // order. A stored date equal to today does not count.
                if(Integer.parseInt(buydate)<Integer.parseInt(strDate))
                    bPurchased = true;
            }
        }

        if(bPurchased) {
            tool.CloseDB();
            return true;
        }

        strSQL = String.format("select * from [options] where [keyname]='server_limitcount'");
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            nlimitcount = Integer.parseInt(tool.GetField(2));
        }

        strSQL = String.format("select * from [options] where [keyname]='buy_easydictfull'");
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            nlimitcount = 100000;
        }

        strSQL = String.format("select count(*) from [users]");
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            // count(*) always returns one row, so this read succeeds whenever options.db opens.
            nCount = Integer.parseInt(tool.GetField(0));
        }
        tool.CloseDB();

        // The check is strictly greater-than. With the default limit of 3, a count of 3 still
        // returns true and 4 returns false.
        if(nCount>nlimitcount) {
            return false;
        }

        return true;
    }

    /**
     * Applies the same purchase checks as canAddNewUser, then limits the word count of one user.
     * The limit is 16 by default, replaced by server_wordslimit and raised by buy_easydictfull. An
     * empty strUser falls back to curuser.
     */
    public static boolean canAddtoDB(Activity ac, String strUser) {
        WordsTool tool = new WordsTool();
        boolean bPurchased = false;
        int nCount = 0;
        int nwordsLimit = 16;
        String strSQL;

        strSQL = String.format("select * from [options] where [keyname]='server_booksfree'");
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            String booksfree = tool.GetField(2);
            if(booksfree.equals("0"))
                bPurchased = false;
            if(booksfree.equals("1"))
                bPurchased = true;
        }

        strSQL = String.format("select * from [options] where [keyname]='buy_date'");
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            String buydate = tool.GetField(2);
            if(buydate.length()>0) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                String strDate = formatter.format(curDate);
                if(Integer.parseInt(buydate)<Integer.parseInt(strDate))
                    bPurchased = true;
            }
        }

        if(bPurchased) {
            tool.CloseDB();
            return true;
        }

        if(strUser.length()==0) {
            strSQL = String.format("select * from [options] where [keyname]='curuser'");
            if(tool.OpenDB(ac, "options.db", strSQL)) {
                strUser = tool.GetField(2);
            }
        }

        strSQL = String.format("select * from [options] where [keyname]='server_wordslimit'");
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            nwordsLimit = Integer.parseInt(tool.GetField(2));
        }

        strSQL = String.format("select * from [options] where [keyname]='buy_easydictfull'");
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            nwordsLimit = 100000;
        }
        strSQL = "select count(*) from [wordslist] where [user]=?";
        if(tool.OpenDB(ac, "userwords.db", strSQL, new String[]{strUser})) {
            nCount = Integer.parseInt(tool.GetField(0));
        }
        tool.CloseDB();

        // With the default limit of 16, a count of 16 still passes and 17 fails. On failure it
        // sets MainBuyActivity.buyInfo, starts that activity and returns false.
        if(nCount>nwordsLimit) {
            Intent i = new Intent(ac, MainBuyActivity.class);
            MainBuyActivity.buyInfo = "当前您无法添加更多生词，请前往应用商店对我们的软件进行好评，好评后的2个工作日内您将可以添加无限多生词，谢谢！";
            ac.startActivity(i);
            return false;
        }

        return true;
    }

    /**
     * Upserts a word supplied by the caller. An existing word only gets its chinese replaced,
     * returning 3. A new word is inserted with an empty pron and "-1" in english through relation,
     * returning 2. chinese is stored exactly as passed and is not run through GetEncodeText here.
     */
    public static int UpdateUserwordsDB(Activity ac, String word, String chinese, String strUser) {
        WordsTool tool = new WordsTool();
        int nRet = 0;
        String strSQL;

        //将数据保存到userwords.db相应用户中
        String strCuruser = "我的生词库1";
        String strCurbook = "cet4_part.db";

        //从options.db中读取相关信息
        strSQL = String.format("select * from [options] where [keyname]='curuser'");
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            strCuruser = tool.GetField(2);
        }
        strSQL = String.format("select * from [options] where [keyname]='curbook'");
        if(tool.OpenDB(ac, "options.db", strSQL)) {
            strCurbook = tool.GetField(2);
        }
        tool.CloseDB();

        if(strUser.length()>0) {
            strCuruser = strUser;
        }
        //检查userwords.db中相应用户是否存在
        strSQL = "select * from [wordslist] where [user]=? and [word]=?";
        String[] args;
        if(tool.OpenDB(ac, "userwords.db", strSQL, new String[]{strCuruser, word})) {
            strSQL = "UPDATE [wordslist] set [chinese]=? where [user]=? and [word]=?";
            args = new String[]{chinese, strCuruser, word};
            nRet = 3; //已存在时更新释义，返回nRet=3
        } else {
            strSQL = "INSERT INTO [wordslist] ([word],[pron],[chinese],[english],[sample],[phrase],[vary],[relation],[user],[book]) VALUES (?,?,?,?,?,?,?,?,?,?)";
            args = new String[]{word,"",chinese,"-1","-1","-1","-1","-1",strCuruser,strCurbook};
            nRet = 2;
        }
        tool.Exec(strSQL, args);
        tool.CloseDB();

        return nRet;
    }

    /**
     * Reads the "server_"-prefixed key written by SaveToOptionsDB. Returns "" when no row exists.
     */
    public static String GetFromOptionsDB(Activity ac, String strKeyName) {
        String strKeyValue = "";
        WordsTool tool = new WordsTool();
        String sql = "select * from [options] where [keyname]=?";
        if(tool.OpenDB(ac, "options.db", sql, new String[]{"server_" + strKeyName})) {
            strKeyValue = tool.GetField(2);
        }
        tool.CloseDB();

        return strKeyValue;
    }

}
