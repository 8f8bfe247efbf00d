/*
 * Maps two accelerometer axis readings to a screen rotation of 0, 90, 180 or 270 degrees,
 * returning 0 when neither axis passes its threshold.
 */
package com.alsania.imageclassify.utils;

public class AngleUtil {

    public static int getSensorAngle(float x,float y){
        int angle=0;

        if(Math.abs(x)>Math.abs(y)){
            if(x>4){//landscape
                angle = 270;
            }else if(x<-4){
                angle=90;
            }
        }else{
            if(y>7){//portrait
                angle=0;
            }else if(y<-7){
                angle=180;
            }
        }

        return angle;
    }
}
