package com.norririo.efs.wordsend4android;

import android.support.v7.app.AppCompatActivity;

public class MainQuizActivity extends AppCompatActivity {
    public static String strStatus = "";
    public static String bookName = "";
    public static String dbName = "";
    public static int nBookPage = 1;
}
