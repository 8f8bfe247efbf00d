/*
 * Two standalone static helpers: a recursive Fibonacci sequence and a conditional string append.
 */
package com.alsania.imageclassify.utils;

public class Test {
    /**
     * 递归实现
     */
    public static int getValue(int n){
        if(n==1){
            return 1;
        }
        if(n==2){
            return 1;
        }
        // For example, getValue(5) = 3 + 2 = 5; n below 1 falls through to 1.
        if(n>=3){
            return getValue(n-1)+getValue(n-2);
        }
        return 1;
    }

    /**
     * Appends chn to s unless s already contains it.
     */
    public static String getString(){
        String s="男士 女士 老人 小孩";
        String chn="男士";
        if(!s.contains(chn)) s=s+chn;
        return s;
    }
}
