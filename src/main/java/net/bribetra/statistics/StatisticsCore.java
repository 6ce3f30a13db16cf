/*
 * Records usage statistics in a SaveData object, kept as a Java-serialized file in the app's files
 * directory, and sends them as JSON through StatisticsSend. The constructor loads the file, fills
 * the app and channel IDs from manifest meta-data, adds a start record for this session and tries
 * an upload. Page resumes extend the session's route string, pauses add seconds of stay per page
 * per day, events are counted per id per day, and uncaught exceptions are saved with their stack
 * trace. An upload flags the records it sends, runs on its own thread, and on success deletes the
 * flagged records, so mSyncObj guards the shared lists and the file against that thread.
 */
package net.bribetra.statistics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import net.bribetra.statistics.data.SaveData;
import net.bribetra.statistics.data.SaveEvent;
import net.bribetra.statistics.data.SaveSingleEvent;
import net.bribetra.statistics.data.SaveSingleException;
import net.bribetra.statistics.data.SaveSingleStart;
import net.bribetra.statistics.data.SaveSingleStay;
import net.bribetra.statistics.data.SaveStackTraceElement;
import net.bribetra.statistics.data.SaveStay;
import net.bribetra.statistics.data.UseData;
import net.bribetra.statistics.data.UseStay;
import net.bribetra.statistics.exception.ExceptionCallbackHandler;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Serves as the default uncaught exception handler only after setExceptionCallbackHandler
 * registers it.
 */
public class StatisticsCore implements Thread.UncaughtExceptionHandler{
    public static final String TAG = "StatisticsCore";

    /**
     * Name of the data file, resolved inside Context.getFilesDir() by getSaveFileName.
     */
    private static final String DATA_FILE_NAME = "statistics";

    private Context mContext = null;
    /**
     * Absolute path of the data file, set once in the constructor and used for every read and
     * write.
     */
    private String mSaveFile = "";
    /**
     * Persistent state, written back to the file after each change.
     */
    private SaveData mSaveData = null;
    /**
     * Holds the pages that are open right now; it lives only in memory, so open stays are lost
     * when the process ends.
     */
    private UseData mUseData = null;
    /**
     * Starts at construction time, so checkUploadTime stays false for two hours; the constructor
     * therefore calls uploadData itself.
     */
    private Date mUploadTime = new Date();

    private ExceptionCallbackHandler mExceptionCallback = null;

    /**
     * Calendar fields of a Date as filled by parseDate in the default time zone.
     */
    private class DateParser {
        public int year;
        public int month;	// 1~12
        public int day;		// 1~31
        public int hour;	// 0~23
        public int minute;	// 0~59
        public int second;	// 0~59
    }

    /**
     * Lock for the SaveData lists and the file writes, shared by the caller's thread and the
     * upload listener.
     */
    private Object mSyncObj = new Object();

    /**
     * Order matters: the path is needed to load, the IDs can only be filled after loading, and
     * onStart runs before uploadData so the new start record is the last one, which
     * setUploadingFlag leaves out of the upload.
     */
    public StatisticsCore(Context context) {
        mContext = context;
        mSaveFile = getSaveFileName();
        mSaveData = getSaveData(mSaveFile);
        mUseData = new UseData();

        setManifestConfig();
        setUploadUrl();
        onStart();

        uploadData(mSaveData);
    }

    /**
     * Besides storing the callback, this replaces the process-wide default uncaught exception
     * handler with this core.
     */
    public void setExceptionCallbackHandler(ExceptionCallbackHandler handler){
        mExceptionCallback = handler;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void setUID(String uid){
        // Writes only when the stored uid is null, empty or different, so repeating the same uid
        // costs no file write.
        if(mSaveData.UID == null || mSaveData.UID.equals("") || !mSaveData.UID.equals(uid)){
            mSaveData.UID = uid;
            putSaveData(mSaveFile, mSaveData);
        }
    }


    // The upload address is a manifest setting too: meta-data statistics_url.
    private void setUploadUrl(){
        // Any failure, such as absent meta-data, is only logged and setUrl is not called.
        try{
            StatisticsSend.setUrl(mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("statistics_url"));
        }catch (Exception e){
            Log.e(TAG, "setUploadUrl fail");
        }
    }

    private void setManifestConfig(){
        // Only runs while one ID is still zero; stored non-zero IDs are never overwritten.
        // Bundle.getInt gives 0 for an absent key, so a missing setting stays zero and the lookup
        // repeats on the next launch.
        if(mSaveData.CID == 0 || mSaveData.AID == 0){
            try{
                ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(
                        mContext.getPackageName(), PackageManager.GET_META_DATA);
                if(mSaveData.AID == 0){
                    mSaveData.AID = appInfo.metaData.getInt("statistics_appid");
                }

                if(mSaveData.CID == 0){
                    mSaveData.CID = appInfo.metaData.getInt("statistics_channelid");
                }

                putSaveData(mSaveFile, mSaveData);
            }catch (Exception e){
                Log.e(TAG, "setManifestConfig fail");
            }
        }
    }

    /**
     * Adds one start record per call, time formatted with colons; its route ORS starts empty and
     * is built by onResume.
     */
    public void onStart(){
        SaveSingleStart sts = new SaveSingleStart();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sts.ST = sdf.format(new Date());

        mSaveData.STRS.add(sts);
        putSaveData(mSaveFile, mSaveData);
    }

    public void onResume(int pageID) {
        // Drops any open stay of the same page, so a second resume without a pause restarts the
        // timing instead of adding a duplicate.
        Iterator<UseStay> it = mUseData.mStayList.iterator();
        while(it.hasNext()){
            UseStay useStay = it.next();
            if(useStay.mPageID == pageID){
                it.remove();
            }
        }

        UseStay useStay = new UseStay();
        useStay.mPageID = pageID;
        useStay.mEnterTime = new Date();
        mUseData.mStayList.add(useStay);

        // ORS lists the page IDs visited in this session, comma separated, with consecutive
        // repeats collapsed. Example: ORS "3,5" and a resume of 5 leaves it as is, while a resume
        // of 3 makes it "3,5,3".
        SaveSingleStart sts = getLastSaveSingleStart();
        if(sts != null){
            if(sts.ORS == null || sts.ORS.equals("")){
                sts.ORS = String.valueOf(pageID);
                putSaveData(mSaveFile, mSaveData);
            }
            else{
                int lastID = 0;
                int pos = sts.ORS.lastIndexOf(",");
                // For "3,5" pos is 1 and the last ID is parsed from "5"; with no comma the whole
                // string is one ID.
                if(pos > 0){
                    lastID = Integer.valueOf(sts.ORS.substring(pos + 1));
                }
                else{
                    lastID = Integer.valueOf(sts.ORS);
                }

                if(lastID != pageID){
                    sts.ORS = sts.ORS.concat("," + pageID);
                    putSaveData(mSaveFile, mSaveData);
                }
            }
        }
        // An upload is tried only when at least two hours have passed since mUploadTime.
        if(checkUploadTime()){
            uploadData(mSaveData);
        }
    }

    public void onPause(int pageID) {
        // Only the first open stay for the page counts; a pause with no matching resume records
        // nothing.
        Iterator<UseStay> it = mUseData.mStayList.iterator();
        while(it.hasNext()){
            UseStay useStay =  it.next();
            if(useStay.mPageID == pageID){
                useStay.mLeaveTime = new Date();

                // The day comes from the enter time, so a stay that crosses midnight is credited
                // wholly to the day it began.
                DateParser dateParser = parseDate(useStay.mEnterTime);
                long duration = useStay.mLeaveTime.getTime() - useStay.mEnterTime.getTime();

                // Under the lock, so the upload thread deletes no record or page while it is
                // looked up and added to.
                synchronized (mSyncObj){
                    SaveSingleStay sss = getSaveSingleStayByPage(pageID, dateParser.year, dateParser.month, dateParser.day);
                    if(sss != null){
                        // Milliseconds become whole seconds, truncated: a stay of 90500 ms adds
                        // 90.
                        sss.DU += duration / 1000;
                    }
                    else{
                        SaveStay stay = getSaveStayByPage(pageID);
                        if(stay == null){
                            stay = new SaveStay();
                            stay.PID = pageID;
                            mSaveData.STYS.add(stay);
                        }
                        sss = new SaveSingleStay();
                        sss.Year = dateParser.year;
                        sss.Month = dateParser.month;
                        sss.Day = dateParser.day;
                        // Month and day are not zero padded: month 3 and day 7 end the string in
                        // -3-7.
                        sss.DT = String.format("%s-%s-%s", dateParser.year, dateParser.month, dateParser.day);
                        sss.DU = duration / 1000;
                        stay.STS.add(sss);
                    }
                }
                // Written outside the block; putSaveData takes the same lock itself.
                putSaveData(mSaveFile, mSaveData);
                it.remove();
                break;
            }
        }
        if(checkUploadTime()){
            uploadData(mSaveData);
        }
    }

    public void onEvent(int pageID, int eventID) {
        // Uses the current time, so an event is counted on the day it happens.
        DateParser dateParser = parseDate(new Date());
        // Each event id has one SaveSingleEvent per calendar day, and CT counts its occurrences.
        // Under the lock, as in onPause.
        synchronized (mSyncObj){
            SaveSingleEvent sse = getSaveSingleEventByID(eventID, dateParser.year, dateParser.month, dateParser.day);
            if(sse != null){
                sse.CT += 1;
            }
            else{
                SaveEvent event = getSaveEventByID(eventID);
                if(event == null){
                    event = new SaveEvent();
                    event.EID = eventID;
                    mSaveData.ENTS.add(event);
                }
                sse = new SaveSingleEvent();
                sse.Year = dateParser.year;
                sse.Month = dateParser.month;
                sse.Day = dateParser.day;
                sse.DT = String.format("%s-%s-%s", dateParser.year, dateParser.month, dateParser.day);
                sse.CT = 1;
                event.STS.add(sse);
            }
        }
        // The whole file is rewritten for each event.
        putSaveData(mSaveFile, mSaveData);
        if(checkUploadTime()) {
            uploadData(mSaveData);
        }
    }

    /**
     * Returns the newest start record, which is this session's because the constructor appends
     * one; null if the list is empty.
     */
    private SaveSingleStart getLastSaveSingleStart(){
        synchronized (mSyncObj){
            if(mSaveData.STRS.size() > 0){
                return mSaveData.STRS.get(mSaveData.STRS.size() - 1);
            }
            return null;
        }
    }


    /**
     * Linear search by page ID; onPause adds a SaveStay only when none exists, so each page has at
     * most one.
     */
    private SaveStay getSaveStayByPage(int pageID){
        synchronized (mSyncObj){
            Iterator<SaveStay> it = mSaveData.STYS.iterator();
            while(it.hasNext()){
                SaveStay sts = it.next();
                if(sts.PID == pageID){
                    return sts;
                }
            }
            return null;
        }
    }

    /**
     * Takes no lock of its own; its caller in onPause holds mSyncObj, and the nested lock in
     * getSaveStayByPage is reentrant.
     */
    private SaveSingleStay getSaveSingleStayByPage(int pageID, int year, int month, int day){
        SaveStay saveStay = getSaveStayByPage(pageID);

        if(saveStay != null){
            Iterator<SaveSingleStay> it = saveStay.STS.iterator();
            while(it.hasNext()){
                SaveSingleStay sss = it.next();
                // A record flagged for the upload under way is deleted when it succeeds, so a
                // later stay goes into a new record of the same day.
                if(sss.Year == year && sss.Month == month && sss.Day == day && !sss.IsUploading){
                    return sss;
                }
            }
        }
        return null;
    }

    /**
     * Linear search by event ID; onEvent adds a SaveEvent only when none exists, so each id has at
     * most one.
     */
    private SaveEvent getSaveEventByID(int eventID){
        synchronized (mSyncObj){
            Iterator<SaveEvent> it = mSaveData.ENTS.iterator();
            while(it.hasNext()){
                SaveEvent sevent = it.next();
                if(sevent.EID == eventID){
                    return sevent;
                }
            }
            return null;
        }
    }

    /**
     * Like getSaveSingleStayByPage, it relies on the lock held by its caller onEvent.
     */
    private SaveSingleEvent getSaveSingleEventByID(int eventID, int year, int month, int day){
        SaveEvent saveEvent = getSaveEventByID(eventID);
        if(saveEvent != null){
            Iterator<SaveSingleEvent> it = saveEvent.STS.iterator();
            while(it.hasNext()){
                SaveSingleEvent sse = it.next();
                // As for stays: a flagged record is left to the upload under way.
                if(sse.Year == year && sse.Month == month && sse.Day == day && !sse.IsUploading){
                    return sse;
                }
            }
        }
        return null;
    }

    /**
     * Any failure gives a fresh empty SaveData. On first run getSaveFileName has created an empty
     * file, so ObjectInputStream fails at once with EOFException and this fallback applies; a
     * corrupt or incompatible file is likewise replaced by empty data.
     */
    private SaveData getSaveData(String fileName) {
        SaveData saveData = null;
        FileInputStream in = null;
        ObjectInputStream ois = null;

        try{
            File file = new File(fileName);
            in = new FileInputStream(file);
            ois = new ObjectInputStream(in);
            saveData = (SaveData)ois.readObject();
        }catch (Exception e) {
            saveData = new SaveData();
            Log.e(TAG, "getSaveData failed");
        }finally{
            // Closing the file stream releases the file handle.
            if(in != null)
            {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return saveData;
    }

    /**
     * Rewrites the whole file with the full object each time; the lock stops two threads from
     * writing the file at once or changing the lists during serialization.
     */
    private void putSaveData(String FileName, SaveData writeData) {
        synchronized (mSyncObj){
            FileOutputStream fos = null;
            ObjectOutputStream out = null;
            try {
                File file = new File(FileName);
                fos = new FileOutputStream(file);
                out = new ObjectOutputStream(fos);
                out.writeObject(writeData);
                fos.close();
            } catch (Exception ex) {
                Log.e(TAG,"putSaveData failed");
            } finally {
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Gives a path such as filesDir/statistics and creates an empty file if none exists; failure
     * to create it is ignored and shows up later as a read failure.
     */
    private String getSaveFileName(){
        String fileName = String.format("%s/%s", mContext.getFilesDir().getAbsolutePath(), DATA_FILE_NAME);
        File f = new File(fileName);
        if(!f.exists()){
            try{
                f.createNewFile();
            }catch (Exception ignore){}
        }
        return fileName;
    }

    // true once at least two hours have passed since the last successful upload
    private boolean checkUploadTime(){
        Date timeNow = new Date();
        // Whole hours, truncated by integer division: 1 h 59 min gives 1 and false, 2 h gives 2
        // and true.
        long diff = (timeNow.getTime() - mUploadTime.getTime()) / (1000 * 60 * 60);
        return (diff >= 2);
    }

    /**
     * Nothing is sent without a UID or when starts, stays and events are all empty; saved
     * exceptions alone do not start an upload and wait for the next one that does.
     */
    private void uploadData(SaveData saveData) {
        if(saveData.UID.equals("")){
            return;
        }
        if(saveData.ENTS.size() == 0 && saveData.STYS.size() == 0 && saveData.STRS.size() == 0){
            return;
        }

        // Flags are set before the JSON is built, and a successful upload deletes only flagged
        // records, so records created later stay for the next upload.
        setUploadingFlag(saveData);
        String json = generateUploadJson(saveData);
        Log.e(TAG, "upload json = " + json);
        // mUploadTime advances as the upload starts, so resumes, pauses and events start no other
        // while it is under way. On failure it is set back, so every later one retries the upload.
        final Date lastUploadTime = mUploadTime;
        mUploadTime = new Date();
        // The listener works on the mSaveData field, not on the parameter, and may run on the
        // upload thread, hence the locked helpers.
        StatisticsSend send = new StatisticsSend(json, new StatisticsSend.SendListener(){
            @Override
            public void onSuccess(){
                mUploadTime = new Date();
                deleteUploadedData(mSaveData);
                putSaveData(mSaveFile, mSaveData);
            }

            @Override
            public void onFail(){
                mUploadTime = lastUploadTime;
                resetUploadingFlag(mSaveData);
            }
        });
        Thread uploadThread = new Thread(send);
        uploadThread.start();
    }

    /**
     * Jackson writes the properties of saveData as UTF-8 JSON into memory; on any error the empty
     * string is returned.
     */
    private String generateUploadJson(SaveData saveData) {
        String json = "";

        synchronized (mSyncObj){
            try{
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectMapper mapper = new ObjectMapper();
                JsonGenerator jsonBuilder = mapper.getJsonFactory().createJsonGenerator(bos, JsonEncoding.UTF8);
                jsonBuilder.writeObject(saveData);
                json = bos.toString();
            }catch (JsonProcessingException e){
                Log.e(TAG, "generateEntityJson JsonProcessingException");
            }catch (Exception e){
                Log.e(TAG, "generateEntityJson Exception");
            }
        }
        return json;
    }

    // the last start record belongs to the running session and is not marked
    private void setUploadingFlag(SaveData saveData) {
        // With one start record the bound is 0 and none is flagged; with none it is -1 and the
        // loop is skipped.
        synchronized (mSyncObj){
            for(int i = 0; i < saveData.STRS.size() - 1; i++){
                saveData.STRS.get(i).IsUploading = true;
            }

            for(int i = 0; i < saveData.STYS.size(); i++){
                SaveStay sts = saveData.STYS.get(i);
                for(int j = 0; j < sts.STS.size(); j++){
                    sts.STS.get(j).IsUploading = true;
                }
            }

            for(int i = 0; i < saveData.ENTS.size(); i++){
                SaveEvent sevent = saveData.ENTS.get(i);
                for(int j = 0; j < sevent.STS.size(); j++){
                    sevent.STS.get(j).IsUploading = true;
                }
            }

            for(int i = 0; i < saveData.ECTS.size(); i++){
                saveData.ECTS.get(i).IsUploading = true;
            }
        }
    }

    /**
     * Clears every flag, the last start record's included, so all records go into the next upload
     * again.
     */
    private void resetUploadingFlag(SaveData saveData) {
        synchronized (mSyncObj){
            for(int i = 0; i < saveData.STRS.size(); i++){
                saveData.STRS.get(i).IsUploading = false;
            }

            for(int i = 0; i < saveData.STYS.size(); i++){
                SaveStay sts = saveData.STYS.get(i);
                for(int j = 0; j < sts.STS.size(); j++){
                    sts.STS.get(j).IsUploading = false;
                }
            }

            for(int i = 0; i < saveData.ENTS.size(); i++){
                SaveEvent sevent = saveData.ENTS.get(i);
                for(int j = 0; j < sevent.STS.size(); j++){
                    sevent.STS.get(j).IsUploading = false;
                }
            }

            for(int i = 0; i < saveData.ECTS.size(); i++){
                saveData.ECTS.get(i).IsUploading = false;
            }
        }
    }


    /**
     * Removes the flagged records, then any page or event left with no day records; a parent that
     * gained unflagged records during the upload stays.
     */
    private void deleteUploadedData(SaveData saveData){
        synchronized (mSyncObj){
            Iterator<SaveSingleStart> stsIt = saveData.STRS.iterator();
            while(stsIt.hasNext()){
                SaveSingleStart sts = stsIt.next();
                if(sts.IsUploading){
                    stsIt.remove();
                }
            }

            Iterator<SaveStay> ssIt = saveData.STYS.iterator();
            while(ssIt.hasNext()){
                SaveStay ss = ssIt.next();
                Iterator<SaveSingleStay> sssIt = ss.STS.iterator();
                while(sssIt.hasNext()){
                    SaveSingleStay sss = sssIt.next();
                    if(sss.IsUploading){
                        sssIt.remove();
                    }
                }
                if(ss.STS.size() == 0){
                    ssIt.remove();
                }
            }

            Iterator<SaveEvent> eIt = saveData.ENTS.iterator();
            while(eIt.hasNext()){
                SaveEvent e = eIt.next();
                Iterator<SaveSingleEvent> seIt = e.STS.iterator();
                while(seIt.hasNext()){
                    SaveSingleEvent se = seIt.next();
                    if(se.IsUploading){
                        seIt.remove();
                    }
                }
                if(e.STS.size() == 0){
                    eIt.remove();
                }
            }

            // Saved exceptions are flat records with no parent list to empty.
            Iterator<SaveSingleException> seIt = saveData.ECTS.iterator();
            while(seIt.hasNext()){
                SaveSingleException sse = seIt.next();
                if(sse.IsUploading){
                    seIt.remove();
                }
            }
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        SaveSingleException ssc = new SaveSingleException();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        ssc.CT = sdf.format(new Date());
        ssc.C = e.toString();
        // Each stack frame is copied into a serializable record with file, class, method and line.
        for(int i = 0; i < e.getStackTrace().length; i++){
            StackTraceElement st = e.getStackTrace()[i];
            SaveStackTraceElement sst = new SaveStackTraceElement();
            sst.FN = st.getFileName();
            sst.CN = st.getClassName();
            sst.MN = st.getMethodName();
            sst.LN = st.getLineNumber();
            ssc.ST.add(sst);
        }
        synchronized (mSyncObj){
            mSaveData.ECTS.add(ssc);
        }
        // The exception is in the file before the callback runs and is sent with a later upload,
        // since setUploadingFlag marks ECTS.
        putSaveData(mSaveFile, mSaveData);
        mExceptionCallback.exceptionCallback();

    }

    /**
     * Each field is formatted with its own pattern and parsed back, so "MM" giving "03" yields
     * month 3; all use the default time zone.
     */
    private DateParser parseDate(Date date){
        DateParser dateParser = new DateParser();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        dateParser.year = Integer.parseInt(sdf.format(date));

        SimpleDateFormat sdf1 = new SimpleDateFormat("MM");
        dateParser.month = Integer.parseInt(sdf1.format(date));

        SimpleDateFormat sdf2 = new SimpleDateFormat("dd");
        dateParser.day = Integer.parseInt(sdf2.format(date));

        SimpleDateFormat sdf3 = new SimpleDateFormat("HH");
        dateParser.hour = Integer.parseInt(sdf3.format(date));

        SimpleDateFormat sdf4 = new SimpleDateFormat("mm");
        dateParser.minute = Integer.parseInt(sdf4.format(date));

        SimpleDateFormat sdf5 = new SimpleDateFormat("ss");
        dateParser.second = Integer.parseInt(sdf5.format(date));

        return dateParser;
    }
}
