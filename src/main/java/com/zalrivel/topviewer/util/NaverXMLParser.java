/*
 * Pulls email, nickname and login key out of an XML login response by walking pull-parser events.
 * GetNaverProfile starts a profile at the response start tag, fills fields from the text of the
 * email, nickname and enc_id tags, and returns it at the response end tag; empty input, a missing
 * end tag or any exception yields null.
 */
package com.zalrivel.topviewer.util;

import android.util.Log;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 네이버 로그인 결과 xml에서 이메일, 이름, 로그인 키값을 가져옴
 */
public class NaverXMLParser {
    private static final String TAG = "XML";

    private String _xml;
    public NaverXMLParser(String xml) {
        _xml = xml;
    }

    public NaverProfile GetNaverProfile() {

        NaverProfile profile = null;

        if( (_xml == null) || (_xml.length() == 0) ) {
            return profile;
        }

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlpullParser = factory.newPullParser();

            xmlpullParser.setInput(new StringReader(_xml));

            int event = xmlpullParser.getEventType();

            while(event != XmlPullParser.END_DOCUMENT) {
                switch(event) {
                    case XmlPullParser.START_TAG :
                        String name = xmlpullParser.getName();
                        // Tag names match case-insensitively; a field tag seen before response
                        // leaves profile null, and the resulting exception is caught, so the
                        // method returns null.
                        if(name.equalsIgnoreCase("response")) {
                            profile = new NaverProfile();

                        }
                        else if(name.equalsIgnoreCase("email")){
                            // nextText moves the parser to this tag's end, so the loop's next()
                            // continues after it.
                            profile.Email = xmlpullParser.nextText();
                        }
                        else if(name.equalsIgnoreCase("nickname")){
                            profile.Name = xmlpullParser.nextText();
                        }
                        else if(name.equalsIgnoreCase("enc_id")){
                            profile.Key = xmlpullParser.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = xmlpullParser.getName();
                        if(name.equalsIgnoreCase("response")){
                            return profile;
                        }
                        break;
                }

                event = xmlpullParser.next();
            }

        }
        catch (Exception e){
            Log.d(TAG, e.getLocalizedMessage());
        }

        return null;
    }


    /**
     * A field whose tag never appeared stays null.
     */
    public class NaverProfile {
        public String Email;                    //사용자 이메일 
        public String Name;                     //사용자 닉네임
        public String Key;                      //로그인 키값
    }
}
