/*
 * Keeps a school's subject list, its short codes keyed by the trimmed lower-case name, and the set
 * of hidden subject keys, and keeps requirements consistent with them. Every comparison goes
 * through key, and canonical maps any spelling back to the stored one. add, edit, remove and
 * restore change a SchoolStore.copy of the input and return that copy, leaving the argument
 * untouched. add and edit end with ensure, which rebuilds the list and drops stale codes and
 * hidden keys. Subjects still used by requirements are hidden instead of deleted.
 */
package com.ixmerel.schoolroutine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Shared subject validation, catalogue helpers and safe rename/delete rules. */
public final class SubjectCatalog {
    private SubjectCatalog() {}
    public static String key(String s){return s.trim().toLowerCase(Locale.ROOT);}
    private static String name(String s){String t=s.trim();if(t.isEmpty()||t.length()>120||t.contains("\n")||t.contains("\r"))throw new IllegalArgumentException("Subject name must be 1–120 characters on one line.");return t;}
    /**
     * Unlike name, an empty code is accepted; code and printName treat an empty code as no code at
     * all.
     */
    private static String shortCode(String s){String t=s.trim();if(t.length()>40||t.contains("\n")||t.contains("\r"))throw new IllegalArgumentException("Subject code must be at most 40 characters on one line.");return t;}
    /**
     * Returns the first stored spelling with the same key, or null; for example " MATHS " finds a
     * stored "Maths".
     */
    public static String canonical(Model.School s,String v){for(String z:s.subjects)if(key(z).equals(key(v)))return z;return null;}
    public static boolean active(Model.School s,String v){return canonical(s,v)!=null&&!s.hiddenSubjects.contains(key(v));}
    public static List<String> all(Model.School s){List<String>l=new ArrayList<>(s.subjects);l.sort(String.CASE_INSENSITIVE_ORDER);return l;}
    /**
     * keep is added as given when no active subject shares its key, so a hidden or unknown value
     * that is currently selected still appears among the choices.
     */
    public static List<String> choices(Model.School s,String keep){List<String>l=new ArrayList<>();for(String z:s.subjects)if(active(s,z))l.add(z);if(keep!=null&&!keep.trim().isEmpty()){boolean present=false;for(String z:l)if(key(z).equals(key(keep)))present=true;if(!present)l.add(keep);}l.sort(String.CASE_INSENSITIVE_ORDER);return l;}
    /**
     * A stored entry in the code map wins even when it is empty; only keys missing from the map
     * fall back to the first requirement with a non-blank code, and then to "".
     */
    public static String code(Model.School s,String v){String k=key(v);if(s.subjectCodes.containsKey(k))return s.subjectCodes.get(k);for(Model.Requirement r:s.requirements)if(key(r.subject).equals(k)&&!r.subjectCode.trim().isEmpty())return r.subjectCode.trim();return "";}
    public static String printName(Model.School s,Model.Requirement r){String c=code(s,r.subject);return c.isEmpty()?r.subject:c;}
    public static int uses(Model.School s,String v){int n=0;for(Model.Requirement r:s.requirements)if(key(r.subject).equals(key(v)))n++;return n;}
    /**
     * Order matters: stored names come before requirement names, so the first spelling of each key
     * survives, trimmed. The 300 limit is checked before anything is replaced. Only keys without a
     * code get one. Requirements are then rewritten to the canonical spelling and code, and codes
     * or hidden keys for names no longer present are pruned.
     */
    public static void ensure(Model.School s){List<String>l=new ArrayList<>();Set<String>seen=new HashSet<>();for(String v:s.subjects)if(seen.add(key(v)))l.add(v.trim());for(Model.Requirement r:s.requirements)if(seen.add(key(r.subject)))l.add(r.subject.trim());if(l.size()>300)throw new IllegalArgumentException("Maximum 300 subject names.");s.subjects=l;for(String v:l)if(!s.subjectCodes.containsKey(key(v)))s.subjectCodes.put(key(v),code(s,v));for(Model.Requirement r:s.requirements){r.subject=canonical(s,r.subject);r.subjectCode=code(s,r.subject);}s.subjectCodes.keySet().retainAll(seen);s.hiddenSubjects.retainAll(seen);}
    /**
     * A name matching a hidden subject revives it under its stored spelling with the new code. A
     * name matching an active subject is rejected.
     */
    public static Model.School add(Model.School in,String rawName,String rawCode){Model.School s=SchoolStore.copy(in);String n=name(rawName),c=shortCode(rawCode);String old=canonical(s,n);if(old!=null&&active(s,old))throw new IllegalArgumentException("This subject already exists. Use Edit to change its name or code.");if(old==null){if(s.subjects.size()>=300)throw new IllegalArgumentException("Maximum 300 subject names.");s.subjects.add(n);}else{n=old;s.hiddenSubjects.remove(key(n));}s.subjectCodes.put(key(n),c);ensure(s);return s;}
    /**
     * A duplicate with the same key is allowed, so a change of case alone passes. Hidden status
     * moves to the new key, and matching requirements take the new name and code. Plans are
     * invalidated whenever the spelling differs, including a change of case only.
     */
    public static Model.School edit(Model.School in,String oldVisible,String rawName,String rawCode){Model.School s=SchoolStore.copy(in);String old=canonical(s,oldVisible),n=name(rawName),c=shortCode(rawCode);if(old==null)throw new IllegalArgumentException("This subject no longer exists.");String duplicate=canonical(s,n);if(duplicate!=null&&!key(duplicate).equals(key(old)))throw new IllegalArgumentException("A subject with that name already exists.");boolean wasHidden=s.hiddenSubjects.remove(key(old));s.subjects.set(s.subjects.indexOf(old),n);s.subjectCodes.remove(key(old));s.subjectCodes.put(key(n),c);if(wasHidden)s.hiddenSubjects.add(key(n));for(Model.Requirement r:s.requirements)if(key(r.subject).equals(key(old))){r.subject=n;r.subjectCode=c;}if(!old.equals(n))CoverHistory.invalidatePlans(s);ensure(s);return s;}
    /**
     * A subject still used by any requirement is only hidden; otherwise its name, code and hidden
     * key are all dropped. ensure is not run here.
     */
    public static Model.School remove(Model.School in,String visible){Model.School s=SchoolStore.copy(in);String old=canonical(s,visible);if(old==null)throw new IllegalArgumentException("Unknown subject.");if(uses(s,old)>0)s.hiddenSubjects.add(key(old));else{s.subjects.remove(old);s.subjectCodes.remove(key(old));s.hiddenSubjects.remove(key(old));}return s;}
    public static Model.School restore(Model.School in,String visible){Model.School s=SchoolStore.copy(in);if(canonical(s,visible)==null)throw new IllegalArgumentException("Unknown subject.");s.hiddenSubjects.remove(key(visible));return s;}
}
