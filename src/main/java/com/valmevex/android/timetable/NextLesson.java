/*
 * Holds data about an upcoming lesson (name, time, room and a day label), with nextHourDay left at
 * -1 when the constructor does not supply it.
 */
package com.valmevex.android.timetable;

public class NextLesson {

	boolean savedSecond=false;
	String lesson_2="";
	String time_2="";
	String classRoom_2="";
	String nextDayString="";
	int nextHourDay=-1;

	NextLesson() {
	}

	NextLesson(boolean savedSecond, String lesson_2, String time_2, String classRoom_2, String nextDayString) {
		this.savedSecond=savedSecond;
		this.lesson_2=lesson_2;
		this.time_2=time_2;
		this.classRoom_2=classRoom_2;
		this.nextDayString=nextDayString;
		this.nextHourDay=-1;
	}

	NextLesson(boolean savedSecond, String lesson_2, String time_2, String classRoom_2,
			   String nextDayString, int nextHourDay) {
		this.savedSecond=savedSecond;
		this.lesson_2=lesson_2;
		this.time_2=time_2;
		this.classRoom_2=classRoom_2;
		this.nextDayString=nextDayString;
		this.nextHourDay=nextHourDay;
	}

}
