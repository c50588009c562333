package com.norririo.efs.wordsend4android;

import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class MainLearnActivity extends AppCompatActivity {
    public static String strStatus = "";
    public static String bookName = "";
    public static String dbName = "";
    public static String dictWord = "";
    public static int nBookPage = 1;
    public static final Handler m_handlerActivity = new Handler();
}
