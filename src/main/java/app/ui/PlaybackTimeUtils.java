/*
 * Converts between millisecond positions, whole-number percentages and clock text for a player's
 * progress display; each conversion truncates to whole seconds first.
 */
package app.ui;

public class PlaybackTimeUtils {

    //calculate percent time
    public int getPercent(long appCurrentPos, long duration){
        Double percent = 0d;

        int appCurrentPosInSeconds = (int) (appCurrentPos / 1000);

        int exoDurationInSeconds =(int) (duration / 1000);

        // E.g. 90,500 ms of 181,000 ms gives 90/181, about 49.7, returned as 49. A duration under
        // one second makes the divisor zero and gives no meaningful percent.
        percent = ((appCurrentPosInSeconds/(double)exoDurationInSeconds)*100);

        return percent.intValue();

    }

    public int getPositionFromPercent(int percent, long duration){

        int mCurrentPosition = 0;

        int exoDurationInSeconds =(int) (duration / 1000);
        // E.g. 50 percent of 181,000 ms gives 90.5 s, cut to 90 and returned as 90,000 ms.
        mCurrentPosition = ((int) ((percent /100d) * exoDurationInSeconds)) * 1000;
        return mCurrentPosition;

    }

    //get text for time
    public String formatTime(long appCurrentPos){
        String formatTime = "";
        int mCurPositiondiff = (int) (appCurrentPos % (1000 * 60));
        int mCurPositionSec = mCurPositiondiff / 1000;
        String posHour = "";
        String curPosSec = "";
        if(mCurPositionSec<10){
            curPosSec = "0"+mCurPositionSec;
        }else{
            curPosSec = ""+mCurPositionSec;
        }
        int mCurrentPositionHourTime = (int) (appCurrentPos / (3600 * 1000));

        int mMinuteDiff = (int) (appCurrentPos % (3600 * 1000));
        int mCurrentPositionTime = mMinuteDiff / (60 * 1000);

        if(mCurrentPositionHourTime > 0){
            posHour = mCurrentPositionHourTime+":";
        }

        // Minutes are not padded: 3,725,000 ms gives "1:2:05" and 65,000 ms gives "1:05". The hour
        // part appears only from one hour up.
        formatTime = posHour+mCurrentPositionTime+":"+curPosSec;
        return formatTime;
    }

}
