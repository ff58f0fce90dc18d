/*
 * Gives each teacher an ARGB colour: a stored non-zero colour wins, and otherwise one is generated
 * from the hash of the teacher id.
 */
package com.ixmerel.schoolroutine;

import java.util.HashSet;
import java.util.Set;

/** Light colours for teachers, derived from their ids and kept distinct. */
public final class TeacherColors {
    private TeacherColors() {}
    /** Pastel colour whose hue steps by the golden ratio of the seed. */
    private static int from(int seed){double h=((seed&0xffffffffL)*0.618033988749895)%1.0;double c=.18+((seed>>>16)&15)*.004,x=c*(1-Math.abs(h*6%2-1)),base=.72+((seed>>>8)&15)*.005;double r=0,g=0,b=0;h*=6;if(h<1){r=c;g=x;}else if(h<2){r=x;g=c;}else if(h<3){g=c;b=x;}else if(h<4){g=x;b=c;}else if(h<5){r=x;b=c;}else{r=c;b=x;}return 0xff000000|((int)((Math.min(1,r+base)*255))<<16)|((int)((Math.min(1,g+base)*255))<<8)|(int)((Math.min(1,b+base)*255));}
    /**
     * An unknown id gets a fixed light grey, and a teacher with colour 0 gets a generated colour
     * that is not stored.
     */
    public static int color(Model.School s,String teacherId){Model.Teacher t=s.teacher(teacherId);if(t==null)return 0xffeeeeee;return t.color!=0?t.color:from(t.id.hashCode());}
    /**
     * Earlier teachers keep their colours. A later teacher with colour 0 or a colour already taken
     * is given from(seed), with the seed stepping by 7919 until the colour is unused.
     */
    public static void assign(Model.School s){Set<Integer>used=new HashSet<>();for(Model.Teacher t:s.teachers){int c=t.color,seed=t.id.hashCode();while(c==0||used.contains(c)){c=from(seed);seed+=7919;}t.color=c;used.add(c);}}
}
