/*
 * Reads an integer setting from an XML file in the app's assets: the file is opened, scanned with
 * a pull parser for the named tag, and its text parsed. Failures surface as ErrorCodeException
 * with code 0 for a missing file and 1 for anything else.
 */
package com.renletro.xml;

import android.content.Context;
import android.util.Xml;

import com.landicorp.android.eptapi.utils.IOUtils;
import com.renletro.error.ErrorCodeException;
import com.renletro.language.LanguageUtils;
import com.renletro.log2.Logger2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlConfigReader {

    public int readConfigInt(final Context context, String configXmlName, String tagName) throws ErrorCodeException {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(configXmlName);
        } catch (IOException e) {
            throw new ErrorCodeException(0,
                    LanguageUtils.getInstance().selectText("XML配置文件不存在", "The XML configuration file does not exist"));
        }
        try {
            int tagInt = parseIntTag(inputStream, tagName);

            // -12345 marks a missing tag, so a setting whose value really is -12345 is reported as
            // missing too.
            if (tagInt == -12345) {
                throw new ErrorCodeException(1,
                        LanguageUtils.getInstance().selectText("XML配置参数不存在", "XML configuration parameters do not exist"));
            }

            return tagInt;
        } catch (Exception e) {
            throw new ErrorCodeException(1, e.getMessage());
        } finally {
            // Closed whether or not the parse succeeded.
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * 解析xml配置string数据
     */
    public int parseIntTag(InputStream input, String tag) throws IOException, XmlPullParserException {

        XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(input, "UTF-8");

        int eventType = xmlPullParser.getEventType();
        String textStr = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                Logger2.logInfo(XmlConfigReader.class, "XmlPullParser.START_TAG = " + xmlPullParser.getName());
                // A later match overwrites an earlier one, so the last occurrence wins.
                if (xmlPullParser.getName().equals(tag)) {
                    xmlPullParser.next();
                    // The text is the event right after the start tag, so whitespace around the
                    // number makes parseInt throw.
                    textStr = xmlPullParser.getText();
                    Logger2.logInfo(XmlConfigReader.class, "tagInt = " + textStr);
                }
            }
            eventType = xmlPullParser.next();
        }

        if (textStr != null) {
            return Integer.parseInt(textStr);
        }
        else {
            return -12345;
        }
    }
}
