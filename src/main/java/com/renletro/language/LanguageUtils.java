package com.renletro.language;

import android.content.Context;

import com.renletro.log2.Logger2;

public class LanguageUtils {
    public static LanguageUtils instance = null;

    public int languageType;

    public Context context;


    /**
     * Lazily creates the single shared instance under the class lock, so concurrent first calls
     * get the same object.
     */
    public static LanguageUtils getInstance(){

        synchronized (LanguageUtils.class){
            if(instance == null){
                instance = new LanguageUtils();
            }
        }
        return instance;
    }

    /**
     * 根据当前系统语言选择要返回的文字
     * @param zh 以中文显示
     * @param en 以英文显示
     * @return 若当前系统语言为英文，返回英文文字，否则返回中文文字
     */
    public String selectText(String zh,String en){

        int language = detectLanguage();
        if(language == 2){
            //当前系统语言为english
            return en;
        }else{
            return zh;
        }

    }

    /**
     * 检测当前系统语言
     * @return 若为英文返回2，其他返回1；未设置context时返回上次的检测结果
     */
    public final int detectLanguage(){
        // With no context set, the lookup throws NullPointerException; it is caught and
        // languageType keeps its last value, which is 0 before any successful detection, so
        // selectText then returns zh.
        try {

            String language = context.getResources().getConfiguration().locale.getLanguage();

            if(language.equals("zh")){
                //当前系统语言为中文
                Logger2.logError(getClass(),"\u5f53\u524d\u7cfb\u7edf\u8bed\u8a00\u4e3a\u4e2d\u6587");
                languageType = 1;
            }else if(language.equals("en")){
                //当前系统语言为english
                Logger2.logError(getClass(),"The current system language is English");
                languageType = 2;
            }else{
                //其他
                Logger2.logError(getClass(),"\u5f53\u524d\u7cfb\u7edf\u8bed\u8a00\u4e3a\u9ed8\u8ba4");
                // Every language other than "en" maps to 1, so for example "fr" also gets the
                // Chinese text.
                languageType = 1;
            }
        }catch (NullPointerException e){
            Logger2.logInfo(getClass(),"LanguageUtils\u672a\u521d\u59cb\u5316\uff0c\u8bf7\u5148\u8c03\u7528LanguageUtils.getInstance().setContext(context);\u8fdb\u884c\u521d\u59cb\u5316");
        }
        return languageType;
    }

    public void  setContext(Context context){
        this.context = context;
    }



}
