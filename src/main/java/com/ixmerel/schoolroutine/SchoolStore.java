/*
 * Stores a Model.School as a versioned JSON document in one file, with a ".bak" copy beside it.
 * load tries the main file first, then the backup, and fully checks each through decode. save
 * first copies the current file to the backup and then writes the new JSON atomically. The public
 * recovered flag links the two: after a load from the backup, the next save does not copy the main
 * file over the good backup. encode and decode also serve copy, which makes a deep copy by a round
 * trip through JSON.
 */
package com.ixmerel.schoolroutine;

import com.ixmerel.schoolroutine.desktop.DesktopFiles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SchoolStore {
    /**
     * Set by load when the main file failed and the backup was used. While it is true, save skips
     * refreshing the backup from the main file, and it clears the flag after a successful write.
     */
    private final Path file; public boolean recovered;
    public SchoolStore(Path file){this.file=file;}
    /**
     * Also true when only the backup exists, so load still tries to recover from it when the main
     * file is missing.
     */
    public boolean exists(){return Files.exists(file)||Files.exists(file.resolveSibling(file.getFileName()+".bak"));}

    /**
     * With neither file present, returns a new default School. Otherwise it returns the first of
     * main and backup that reads and decodes. For a missing main file, Files.newInputStream
     * throws, and the loop moves on to the backup.
     */
    public Model.School load()throws Exception{
        if(!exists())return new Model.School();
        Exception first=null;
        for(Path p:new Path[]{file,file.resolveSibling(file.getFileName()+".bak")}){
            try(InputStream in=Files.newInputStream(p)){Model.School school=decode(readText(in));recovered=!p.equals(file);return school;}
            catch(Exception e){if(first==null)first=e;}
        }
        // Both candidates failed here, so first holds the main file's error and not the backup's,
        // which is the more useful one to report.
        throw first;
    }
    /**
     * Both limits match the read side: readHistory rejects more than 20,000 records and readText
     * rejects more than 8 MiB. Anything that passes save can therefore be loaded again.
     */
    public void save(Model.School school)throws Exception{
        if(school.coverHistory.size()>20000)throw new IOException("Maximum 20,000 cover history records.");
        byte[] data=encode(school).toString(2).getBytes(StandardCharsets.UTF_8);
        if(data.length>8*1024*1024)throw new IOException("School data exceeds 8 MB.");
        // toAbsolutePath makes sure getParent has a directory, even when file is a bare file name.
        Files.createDirectories(file.toAbsolutePath().getParent());
        // Copies before writing, so the backup always holds the previous saved state. It is
        // skipped after a recovered load, so the backup that just worked is not replaced by the
        // main file that failed.
        if(Files.exists(file)&&!recovered)Files.copy(file,file.resolveSibling(file.getFileName()+".bak"),StandardCopyOption.REPLACE_EXISTING);
        DesktopFiles.atomicWrite(file,data);recovered=false;
    }

    /**
     * Reads the whole stream into memory in 8 KB chunks and decodes it as UTF-8. The limit is
     * checked before each write, so the buffer never grows past 8,388,608 bytes. The stream is not
     * closed here; the caller owns it.
     */
    public static String readText(InputStream stream)throws IOException{
        ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]buffer=new byte[8192];int read;
        while((read=stream.read(buffer))!=-1){if(out.size()+read>8*1024*1024)throw new IOException("Backup exceeds the 8 MB limit.");out.write(buffer,0,read);}
        return new String(out.toByteArray(),StandardCharsets.UTF_8);}
    /**
     * The encode/decode round trip gives an independent deep copy and also runs every decode
     * check. Any failure becomes an unchecked IllegalStateException, so callers need no throws
     * clause.
     */
    public static Model.School copy(Model.School s){try{return decode(encode(s).toString());}catch(Exception e){throw new IllegalStateException(e);}}
    private static JSONArray array(int[] v){JSONArray r=new JSONArray();for(int x:v)r.put(x);return r;}
    /**
     * Calls SubjectCatalog.ensure and TeacherColors.assign on s before writing. It always writes
     * format "school-routine" with version 7, which decode accepts along with versions 1 to 7.
     */
    public static JSONObject encode(Model.School s)throws JSONException{
        SubjectCatalog.ensure(s);TeacherColors.assign(s);JSONObject o=new JSONObject();o.put("format","school-routine");o.put("version",7);o.put("name",s.name);o.put("dayPeriods",array(s.dayPeriods));JSONObject per=new JSONObject();for(Map.Entry<String,int[]> e:s.classPeriods.entrySet())per.put(e.getKey(),array(e.getValue()));o.put("classPeriods",per);o.put("tiffinAfter",s.tiffinAfter);o.put("tiffinMinutes",s.tiffinMinutes);o.put("avoidRepeatedAdjacent",s.avoidRepeatedAdjacent);o.put("subjectCatalog",catalog(s));
        JSONArray b=new JSONArray(),c=new JSONArray(),t=new JSONArray(),r=new JSONArray(),l=new JSONArray();
        for(Model.Bell x:s.bells)b.put(new JSONObject().put("start",x.start).put("end",x.end));
        for(String x:s.classes)c.put(x);
        // "blocked" holds the teacher's blocked periods and "slots" holds blocked weekly slots;
        // per and slots read them back.
        for(Model.Teacher x:s.teachers)t.put(new JSONObject().put("id",x.id).put("name",x.name).put("max",array(x.max)).put("target",array(x.target)).put("code",x.code).put("blocked",set(x.blockedPeriods)).put("slots",set(x.blockedSlots)).put("color",x.color).put("maxConsecutive",x.maxConsecutive));
        for(Model.Requirement x:s.requirements)r.put(new JSONObject().put("id",x.id).put("class",x.schoolClass).put("subject",x.subject).put("teacher",x.teacherId).put("count",x.count).put("perDay",x.perDay).put("allowed",set(x.allowedPeriods)).put("blocked",set(x.blockedPeriods)).put("avoidLast",x.avoidLast).put("subjectCode",x.subjectCode).put("slots",set(x.blockedSlots)));
        // Lessons point to their requirement by id, and decode checks those links through
        // Rules.timetable.
        for(Model.Lesson x:s.lessons)l.put(new JSONObject().put("requirement",x.requirementId).put("class",x.schoolClass).put("day",x.day).put("period",x.period).put("locked",x.locked).put("relaxed",x.relaxed));
        o.put("bells",b).put("classes",c).put("teachers",t).put("requirements",r).put("lessons",l);
        o.put("reminderTeacher",s.reminderTeacher).put("reminders",s.reminders).put("reminderSound",s.reminderSound).put("leadMinutes",s.leadMinutes);
        extras(o,s);return o;
    }
    /**
     * Needs exactly seven entries, one per weekday, each within [min, max]. For example, teacher
     * targets allow -1 while max values start at 0.
     */
    private static int[] ints(JSONArray a,int min,int max)throws JSONException{if(a.length()!=7)throw new JSONException("Expected seven weekday values.");int[] r=new int[7];for(int k=0;k<7;k++){r[k]=a.getInt(k);if(r[k]<min||r[k]>max)throw new JSONException("Weekday value outside allowed range.");}return r;}
    /**
     * Reads a required string of 1 to 120 characters. A missing key throws from getString, and an
     * empty string is rejected.
     */
    private static String str(JSONObject o,String k)throws JSONException{String s=o.getString(k);if(s.isEmpty()||s.length()>120)throw new JSONException("Invalid "+k+" value.");return s;}
    /**
     * The order of steps matters. Bells are read before the tiffin and daily-period checks,
     * classes before class periods and requirements, teachers before requirements, and
     * requirements before lessons. Every later step can then check its references against data
     * already loaded.
     */
    public static Model.School decode(String text)throws JSONException{
        JSONObject o=new JSONObject(text);if(!("school-routine".equals(o.optString("format"))&&o.optInt("version")>=1&&o.optInt("version")<=7))throw new JSONException("This is not a supported SchoolRoutine backup.");
        // The new School's bells and classes lists are cleared, so only entries from the document
        // remain.
        Model.School s=new Model.School();s.name=str(o,"name");s.dayPeriods=ints(o.getJSONArray("dayPeriods"),0,16);s.bells.clear();s.classes.clear();
        JSONArray b=o.getJSONArray("bells");if(b.length()<1||b.length()>16)throw new JSONException("Invalid number of periods.");int end=-1;
        // Times are minutes within one day, 0 to 1439. Each bell must end after it starts and may
        // not start before the previous one ends; touching bells are allowed. For example, 480–520
        // followed by 520–560 passes, but 480–520 followed by 510–550 is rejected.
        for(int k=0;k<b.length();k++){JSONObject x=b.getJSONObject(k);int st=x.getInt("start"),en=x.getInt("end");if(st<0||en>1439||en<=st||st<end)throw new JSONException("Invalid or overlapping bell times.");s.bells.add(new Model.Bell(st,en));end=en;}
        // When the keys are missing, tiffinAfter comes from BellSchedule.inferredAfter.
        // tiffinMinutes then defaults to the gap before bell tiffinAfter, capped at 180: with bell
        // 2 ending at 600 and bell 3 starting at 620, tiffinAfter 3 gives 20. tiffinAfter 0 gives
        // 30. The range check runs after the defaults, so a zero gap is rejected.
        s.tiffinAfter=o.optInt("tiffinAfter",BellSchedule.inferredAfter(s));s.tiffinMinutes=o.optInt("tiffinMinutes",s.tiffinAfter>0&&s.tiffinAfter<s.bells.size()?Math.min(180,s.bells.get(s.tiffinAfter).start-s.bells.get(s.tiffinAfter-1).end):30);s.avoidRepeatedAdjacent=o.optBoolean("avoidRepeatedAdjacent",true);if(s.tiffinAfter<0||s.tiffinAfter>=s.bells.size()||s.tiffinMinutes<1||s.tiffinMinutes>180)throw new JSONException("Invalid tiffin configuration.");
        JSONArray catalog=o.optJSONArray("subjectCatalog");
        // From version 5 on, a catalogue of name/code/active objects is required. Names are unique
        // by SubjectCatalog.key, and inactive entries are added to hiddenSubjects. Older files may
        // carry a plain "subjects" list instead; if neither is present, the subjects the new
        // School starts with are kept.
        if(o.optInt("version")>=5){if(catalog==null||catalog.length()>300)throw new JSONException("Invalid subject catalogue.");s.subjects.clear();Set<String> keys=new HashSet<>();
            for(int n=0;n<catalog.length();n++){JSONObject item=catalog.getJSONObject(n);String name=item.getString("name").trim(),code=item.optString("code","").trim();if(name.isEmpty()||name.length()>120||name.contains("\n")||name.contains("\r")||code.length()>40||code.contains("\n")||code.contains("\r")||!keys.add(SubjectCatalog.key(name)))throw new JSONException("Invalid or duplicate subject name/code.");s.subjects.add(name);s.subjectCodes.put(SubjectCatalog.key(name),code);if(!item.optBoolean("active",true))s.hiddenSubjects.add(SubjectCatalog.key(name));}
        } else {JSONArray names=o.optJSONArray("subjects");if(names!=null){if(names.length()>300)throw new JSONException("Maximum 300 subject names.");s.subjects.clear();Set<String> keys=new HashSet<>();for(int n=0;n<names.length();n++){String name=names.getString(n).trim();if(name.isEmpty()||name.length()>120||!keys.add(SubjectCatalog.key(name)))throw new JSONException("Subject names must be unique and 1\u2013120 characters.");s.subjects.add(name);}}}
        // Runs only after the bells are known: no weekday may have more periods than there are
        // bell times.
        for(int v:s.dayPeriods)if(v>s.bells.size())throw new JSONException("Daily periods exceed available bell times.");
        // Names are trimmed and must be unique ignoring case, using Locale.ROOT so the comparison
        // does not depend on the system locale.
        JSONArray classes=o.getJSONArray("classes");if(classes.length()<1||classes.length()>64)throw new JSONException("Use 1–64 classes/sections.");Set<String> classKeys=new HashSet<>();for(int k=0;k<classes.length();k++){String name=classes.getString(k).trim();if(name.isEmpty()||name.length()>120||!classKeys.add(name.toLowerCase(Locale.ROOT)))throw new JSONException("Class names must be unique.");s.classes.add(name);}
        // Keys must match a class name exactly, case included, and no weekday may exceed the
        // school-wide dayPeriods value for that day.
        if(o.has("classPeriods")){JSONObject per=o.optJSONObject("classPeriods");if(per==null)throw new JSONException("Invalid per-class period settings.");for(Iterator<String> it=per.keys();it.hasNext();){String c=it.next();if(!s.classes.contains(c))throw new JSONException("Unknown class in daily period settings.");int[] v=ints(per.getJSONArray(c),0,16);for(int k=0;k<7;k++)if(v[k]>s.dayPeriods[k])throw new JSONException("Class "+c+": daily periods exceed the common school day.");s.classPeriods.put(c,v);}}
        // Teacher ids must be unique exactly, names ignoring case. max runs from 0 to 16 and
        // target from -1 to 16, and maxConsecutive defaults to 2 when absent.
        JSONArray teachers=o.getJSONArray("teachers");if(teachers.length()>300)throw new JSONException("Too many teachers.");Set<String> ids=new HashSet<>(),names=new HashSet<>();for(int k=0;k<teachers.length();k++){JSONObject x=teachers.getJSONObject(k);Model.Teacher te=new Model.Teacher();te.id=str(x,"id");te.name=str(x,"name");if(!ids.add(te.id)||!names.add(te.name.toLowerCase(Locale.ROOT)))throw new JSONException("Duplicate teacher.");te.max=ints(x.getJSONArray("max"),0,16);te.target=ints(x.getJSONArray("target"),-1,16);te.code=x.optString("code","");if(te.code.length()>40)throw new JSONException("Teacher code is too long.");te.blockedPeriods=per(x.optJSONArray("blocked"));te.blockedSlots=slots(x.optJSONArray("slots"));te.color=x.optInt("color",0);te.maxConsecutive=x.optInt("maxConsecutive",2);if(te.maxConsecutive<1||te.maxConsecutive>16)throw new JSONException("Maximum consecutive teaching periods must be 1–16.");s.teachers.add(te);}
        // The ids set is cleared and reused for requirement ids. Each requirement must name a
        // known class and teacher. The sum of all counts is limited to 1600, the same limit as the
        // lessons array.
        JSONArray reqs=o.getJSONArray("requirements");if(reqs.length()>1600)throw new JSONException("Too many assignments.");ids.clear();int total=0;for(int k=0;k<reqs.length();k++){JSONObject x=reqs.getJSONObject(k);Model.Requirement r=new Model.Requirement();r.id=str(x,"id");r.schoolClass=str(x,"class");r.subject=str(x,"subject");r.teacherId=str(x,"teacher");r.count=x.getInt("count");r.perDay=x.getInt("perDay");if(!ids.add(r.id)||!s.classes.contains(r.schoolClass)||s.teacher(r.teacherId)==null||r.count<1||r.count>112||r.perDay<1||r.perDay>16)throw new JSONException("Invalid subject assignment.");r.subjectCode=x.optString("subjectCode","");if(r.subjectCode.length()>40)throw new JSONException("Subject code is too long.");r.allowedPeriods=per(x.optJSONArray("allowed"));r.blockedPeriods=per(x.optJSONArray("blocked"));r.avoidLast=x.optBoolean("avoidLast");r.blockedSlots=slots(x.optJSONArray("slots"));total+=r.count;s.requirements.add(r);}if(total>1600)throw new JSONException("Too many assigned periods.");
        // Rewraps ensure's IllegalArgumentException, so decode only ever reports JSONException for
        // bad content.
        try{SubjectCatalog.ensure(s);}catch(IllegalArgumentException e){throw new JSONException(e.getMessage());}
        // Day and period are not range-checked here; the whole lesson list is checked by
        // Rules.timetable on the next line.
        JSONArray ls=o.getJSONArray("lessons");if(ls.length()>1600)throw new JSONException("Too many timetable cells.");for(int k=0;k<ls.length();k++){JSONObject x=ls.getJSONObject(k);Model.Lesson l=new Model.Lesson(str(x,"requirement"),str(x,"class"),x.getInt("day"),x.getInt("period"));l.locked=x.optBoolean("locked");l.relaxed=x.optBoolean("relaxed");s.lessons.add(l);}
        // The third argument is true only when lessons exist, so an empty timetable is checked
        // differently. Only the first error is reported.
        List<String> errs=Rules.timetable(s,s.lessons,!s.lessons.isEmpty(),false);if(!errs.isEmpty())throw new JSONException(errs.get(0));
        // Reminders stay off unless the named reminder teacher exists, and the lead time must be 0
        // to 60 minutes. readExtras runs after classes, teachers and bells because covers refer to
        // them. readHistory runs after cover days because it may rebuild history from them.
        s.reminderTeacher=o.optString("reminderTeacher","");s.reminders=o.optBoolean("reminders",false)&&s.teacher(s.reminderTeacher)!=null;s.reminderSound=o.optBoolean("reminderSound",true);s.leadMinutes=o.optInt("leadMinutes",5);if(s.leadMinutes<0||s.leadMinutes>60)throw new JSONException("Invalid reminder lead time.");readExtras(o,s);readHistory(o,s);TeacherColors.assign(s);return s;
    }
    /**
     * Writes each subject with its code and active flag; decode reads these in its version 5+
     * catalogue branch.
     */
    private static JSONArray catalog(Model.School s)throws JSONException{JSONArray r=new JSONArray();for(String name:s.subjects)r.put(new JSONObject().put("name",name).put("code",SubjectCatalog.code(s,name)).put("active",SubjectCatalog.active(s,name)));return r;}
    private static JSONArray set(Collection<?> values){JSONArray r=new JSONArray();for(Object v:values)r.put(v);return r;}
    /**
     * A missing array yields an empty set. It allows at most 16 entries, each from 0 to 15.
     * LinkedHashSet keeps the file's order and silently drops duplicates.
     */
    private static Set<Integer> per(JSONArray a)throws JSONException{Set<Integer> r=new LinkedHashSet<>();if(a==null)return r;if(a.length()>16)throw new JSONException("Too many period restrictions.");for(int k=0;k<a.length();k++){int v=a.getInt(k);if(v<0||v>15)throw new JSONException("Invalid restricted period.");r.add(v);}return r;}
    /**
     * Writes the sections that readExtras and readHistory read back: print options, per-date cover
     * plans and cover history.
     */
    private static void extras(JSONObject o,Model.School s)throws JSONException{
        Model.PrintOptions p=s.print;o.put("print",new JSONObject().put("paper",p.paper).put("language",p.language).put("periodTimes",p.showPeriodTimes).put("landscape",p.landscape).put("fit",p.fitText).put("matrix",p.matrix).put("splitMatrix",p.splitMatrix).put("matrixRows",p.matrixRows).put("subjectSize",p.subjectSize).put("mainSize",p.mainSize).put("labelSize",p.labelSize).put("margin",p.margin).put("customDays",p.customDayNames).put("dayNames",set(Arrays.asList(p.dayNames))));
        JSONArray days=new JSONArray();for(Model.CoverDay day:s.coverDays){JSONArray cov=new JSONArray();for(Model.Cover c:day.covers)cov.put(new JSONObject().put("class",c.schoolClass).put("subject",c.subject).put("original",c.originalTeacherId).put("substitute",c.substituteId).put("period",c.period).put("completed",c.completed).put("sequenceException",c.sequenceException));days.put(new JSONObject().put("date",day.date).put("absent",set(day.absent)).put("covers",cov));}o.put("coverDays",days);
        writeHistory(o,s);
    }
    private static void readExtras(JSONObject o,Model.School s)throws JSONException{
        // The print section is optional, and each field falls back to a default. Paper must be one
        // of five names. Font sizes must be 4 to 96 and the margin 6 to 60. Day names, when given,
        // overwrite the existing seven-entry array in place.
        JSONObject p=o.optJSONObject("print");if(p!=null){Model.PrintOptions r=s.print;r.paper=p.optString("paper","A3");r.language=Languages.valid(p.optString("language","en"));r.showPeriodTimes=p.optBoolean("periodTimes",true);if(!Arrays.asList("A4","A3","A2","A1","Letter").contains(r.paper))throw new JSONException("Unknown paper size.");r.landscape=p.optBoolean("landscape",true);r.fitText=p.optBoolean("fit",true);r.matrix=p.optBoolean("matrix",false);r.splitMatrix=p.optBoolean("splitMatrix",true);r.matrixRows=p.optInt("matrixRows",0);if(r.matrixRows<0||r.matrixRows>300)throw new JSONException("Matrix rows per page must be 0–300.");r.subjectSize=p.optInt("subjectSize",12);r.mainSize=p.optInt("mainSize",16);r.labelSize=p.optInt("labelSize",14);r.margin=p.optInt("margin",14);r.customDayNames=p.optBoolean("customDays");JSONArray names=p.optJSONArray("dayNames");if(names!=null){if(names.length()!=7)throw new JSONException("Expected seven printed day names.");for(int k=0;k<7;k++){r.dayNames[k]=names.getString(k);if(r.dayNames[k].trim().isEmpty()||r.dayNames[k].length()>32)throw new JSONException("Printed day names need 1–32 characters.");}}if(r.subjectSize<4||r.subjectSize>96||r.mainSize<4||r.mainSize>96||r.labelSize<4||r.labelSize>96||r.margin<6||r.margin>60)throw new JSONException("Invalid print sizes.");}
        // Cover days are optional and limited to 366 entries. Dates must parse as ISO LocalDate
        // text and must not repeat.
        JSONArray days=o.optJSONArray("coverDays");if(days==null)return;if(days.length()>366)throw new JSONException("Maximum 366 saved cover days.");Set<String> dates=new HashSet<>();
        for(int d=0;d<days.length();d++){JSONObject x=days.getJSONObject(d);Model.CoverDay day=new Model.CoverDay();day.date=x.getString("date");try{LocalDate.parse(day.date);}catch(Exception e){throw new JSONException("Invalid cover date.");}if(!dates.add(day.date))throw new JSONException("Duplicate cover date.");JSONArray abs=x.getJSONArray("absent");if(abs.length()>300)throw new JSONException("Too many absent teachers.");for(int n=0;n<abs.length();n++){String id=abs.getString(n);if(s.teacher(id)==null)throw new JSONException("Unknown absent teacher.");day.absent.add(id);}
            // An empty substitute marks an uncovered lesson and is allowed. A cover may be marked
            // completed only if it has a substitute and its date is not after today by the system
            // clock. The period must index an existing bell.
            JSONArray cov=x.getJSONArray("covers");if(cov.length()>1024)throw new JSONException("Too many provisional lessons.");for(int n=0;n<cov.length();n++){JSONObject c=cov.getJSONObject(n);Model.Cover cover=new Model.Cover();cover.schoolClass=c.getString("class");cover.subject=c.getString("subject");cover.originalTeacherId=c.getString("original");cover.substituteId=c.optString("substitute","");cover.period=c.getInt("period");cover.completed=c.optBoolean("completed");cover.sequenceException=c.optBoolean("sequenceException",false);if(cover.completed&&(cover.substituteId.isEmpty()||LocalDate.parse(day.date).isAfter(LocalDate.now())))throw new JSONException("Invalid completion on a provisional class.");if(!s.classes.contains(cover.schoolClass)||s.teacher(cover.originalTeacherId)==null||(!cover.substituteId.isEmpty()&&s.teacher(cover.substituteId)==null)||cover.period<0||cover.period>=s.bells.size()||cover.subject.length()>120)throw new JSONException("Invalid provisional lesson.");day.covers.add(cover);}
            // Each day must pass CoverPlanner.validate before it is added, and the first problem
            // is reported.
            List<String> errs=CoverPlanner.validate(s,day,false);if(!errs.isEmpty())throw new JSONException(errs.get(0));s.coverDays.add(day);}
    }
    /**
     * Works like per, but allows up to 112 entries with values from 0 to 111.
     */
    private static Set<Integer> slots(JSONArray a)throws JSONException{Set<Integer> r=new LinkedHashSet<>();if(a==null)return r;if(a.length()>112)throw new JSONException("Too many weekly restrictions.");for(int k=0;k<a.length();k++){int v=a.getInt(k);if(v<0||v>111)throw new JSONException("Invalid weekly restriction slot.");r.add(v);}return r;}
    /**
     * Stores the teachers' names next to their ids.
     */
    private static void writeHistory(JSONObject o,Model.School s)throws JSONException{JSONArray h=new JSONArray();for(Model.CoverRecord r:s.coverHistory)h.put(new JSONObject().put("date",r.date).put("class",r.schoolClass).put("subject",r.subject).put("period",r.period).put("originalId",r.originalTeacherId).put("originalName",r.originalName).put("teacherId",r.teacherId).put("teacherName",r.teacherName).put("completed",r.completed));o.put("coverHistory",h);}
    /**
     * Without a "coverHistory" key, history is rebuilt from the loaded cover days with
     * CoverHistory.sync. Otherwise each record must have an ISO date and a period from 0 to 15,
     * must be unique by key(), and may be completed only if its date is not in the future.
     */
    private static void readHistory(JSONObject o,Model.School s)throws JSONException{JSONArray h=o.optJSONArray("coverHistory");if(h==null){for(Model.CoverDay day:s.coverDays)CoverHistory.sync(s,day);return;}if(h.length()>20000)throw new JSONException("Maximum 20,000 cover history records.");Set<String> keys=new HashSet<>();
        for(int k=0;k<h.length();k++){JSONObject x=h.getJSONObject(k);Model.CoverRecord r=new Model.CoverRecord();r.date=str(x,"date");try{LocalDate.parse(r.date);}catch(Exception e){throw new JSONException("Invalid cover history date.");}r.schoolClass=str(x,"class");r.subject=str(x,"subject");r.period=x.getInt("period");r.originalTeacherId=str(x,"originalId");r.originalName=str(x,"originalName");r.teacherId=str(x,"teacherId");r.teacherName=str(x,"teacherName");r.completed=x.optBoolean("completed");if(r.period<0||r.period>15||!keys.add(r.key())||(r.completed&&LocalDate.parse(r.date).isAfter(LocalDate.now())))throw new JSONException("Invalid or duplicate cover history record.");s.coverHistory.add(r);}
    }
    /**
     * Builds a sample school: three classes and five teachers, each teaching one subject to every
     * class 6 times a week, at most 2 per day. Days 5 and 6 have no periods, so max and target are
     * zeroed there. Bells are cut to the first six with a subList view. Requirements take t.id
     * right after the teacher is constructed.
     */
    public static Model.School demo(){Model.School s=new Model.School();s.name="Sample School";s.classes=new ArrayList<>(Arrays.asList("V","VI","VII"));s.dayPeriods=new int[]{6,6,6,6,6,0,0};s.bells=s.bells.subList(0,6);String[] teachers={"A. Sen","B. Roy","C. Das","D. Paul","E. Dutta"};String[] subjects={"Bengali","English","Mathematics","Science","Social Studies"};for(int k=0;k<5;k++){Model.Teacher t=new Model.Teacher();t.name=teachers[k];t.max[5]=t.max[6]=0;t.target[5]=t.target[6]=0;s.teachers.add(t);for(String c:s.classes){Model.Requirement r=new Model.Requirement();r.schoolClass=c;r.subject=subjects[k];r.teacherId=t.id;r.count=6;r.perDay=2;s.requirements.add(r);}}s.teachers.get(0).target=new int[]{4,4,4,3,3,0,0};return s;}
}
