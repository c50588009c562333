package com.norririo.efs.wordsend4android;

import android.support.v7.app.AppCompatActivity;

public class MainWordsActivity extends AppCompatActivity {
    public static String strStatus = "";
    public static String bookName = "";
}
