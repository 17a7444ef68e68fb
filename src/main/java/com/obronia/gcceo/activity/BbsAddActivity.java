/*
 * Turns the inherited add screen into a forum-post screen by setting its submit endpoint and
 * display texts in the constructor, before any lifecycle method reads them.
 */
package com.obronia.gcceo.activity;

import com.obronia.gcceo.api.MApplication;

/**
 * <p>论坛发帖：与技术文献添加相同（标题、内容及最多6张图片），提交到论坛，成功后返回论坛列表刷新
 */
public class BbsAddActivity extends JysjAddActivity {

    public BbsAddActivity() {
        userAddPath = MApplication.serverURL + "syspos/addsys";
        titleStr = "发布帖子";
        gotoStr = "发布";
        rewardStr = null;
        successStr = "该帖子发布成功";
        failStr = "该帖子发布失败！";
    }
}
