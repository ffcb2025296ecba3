/*
 * Holds a history log as plain public fields: a log with an array of geo fixes, each with time,
 * run, position, course, speed, radius and type.
 */
package ru.dalbeza.project1.models;

public class History {

    public Log log;

    public static class Log {
        public Geo geo[];

        public static class Geo {

            public Integer logTime;

            public Long run;

            public Double lat;

            public Double lng;

            public Integer course;

            public Integer speed;

            public Integer radius;

            public String type;

        }

    }
}
