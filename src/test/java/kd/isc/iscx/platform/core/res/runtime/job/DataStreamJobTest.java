/*
 * Checks that a DataStreamJob's title and param string restore, through its factory, into a job
 * with the same owner, mutex, light-task flag, priority and title.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.job.Job;

class DataStreamJobTest {

	@Test
	void paramRoundTripsThroughTheFactory() {
		// The title holds a '|' and spaces, and restore must give it back unchanged.
		DataStreamJob job = new DataStreamJob(901, "S-901 | Copy", 77, true, 3);
		Job restored = job.getFactory().restore(job.getTitle(), job.getParam());
		assertEquals(901, restored.getOwnerId());
		assertEquals(77, restored.getMutex());
		assertTrue(restored.isLightTask());
		assertEquals(3, restored.getPriority());
		assertEquals("S-901 | Copy", restored.getTitle());
		// a param written before priority existed restores with priority 0
		assertEquals(0, new DataStreamJobFactory().restore("old", "902,0,false").getPriority());
	}
}
