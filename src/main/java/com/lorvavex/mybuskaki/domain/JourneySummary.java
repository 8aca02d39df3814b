/*
 * An immutable value whose three fields are set once in the constructor, without checks, and never
 * change; the id is what the journey list uses to load the full journey when a schedule needs
 * describing.
 */
package com.lorvavex.mybuskaki.domain;

/**
 * The id, name and schedule of a journey, read without its bus stops.
 */
public class JourneySummary {
    private final String id;
    private final String name;
    /**
     * The schedule JSON text, or null when the journey has no schedule.
     */
    private final String schedule;

    public JourneySummary(String id, String name, String schedule) {
        this.id = id;
        this.name = name;
        this.schedule = schedule;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getSchedule() { return schedule; }
}
