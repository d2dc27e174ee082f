/*
 * Builds coloured text by adding a foreground colour span to every occurrence of chosen
 * substrings; changeColor is a shortcut that colours a leading part and appends a tail.
 */
package com.galdera.filo.activity.utility.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

public class ModifyString {

    /**
     * Used only to resolve colour resource ids in changeColor.
     */
    private Context context;

    public ModifyString(Context context){
        this.context=context;
    }
    /**
     * Occurrences are searched in wholeString without overlap. An empty entry in partToChange
     * colours nothing.
     */
    public  SpannableStringBuilder changeColorinView(String wholeString, String[] partToChange, int color) {

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(wholeString);
        for(int i=0 ; i<partToChange.length;i++)
        {
            int start = 0;
            String part=partToChange[i];
            // Each search restarts at the end of the previous match. For example, "aaaa" with part
            // "aa" colours ranges 0–2 and 2–4, not 1–3.
            while (!part.isEmpty() && (start = wholeString.indexOf(part, start)) >= 0) {
                // a span object can only be attached once, so each occurrence gets its own
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
                int end = start + part.length();
                // INCLUSIVE_INCLUSIVE makes text later inserted at either edge of the range take
                // the colour too.
                stringBuilder.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                start = end;
            }
        }
        return stringBuilder;
    }

    public SpannableStringBuilder changeColor(String stringToBold, int color, String lastappend){
        // color is a resource id, resolved here. The prefix is searched in the whole joined
        // string, so a copy inside lastappend is coloured too: "ab" plus "cab" colours both "ab"
        // in "abcab".
        return changeColorinView(stringToBold+lastappend,new String[]{stringToBold},ContextCompat.getColor(context, color)) ;


    }
}
