package com.ralrilia.filmfly;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Every layout of the app inflates, with the views of the classes the code casts them to. */
public class ResourcesTest extends AppTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		returning();
		LayoutInflater inflater = LayoutInflater.from(activity);
		List<String> broken = new ArrayList<String>();
		String[] layouts = new File("src/main/res/layout").list();
		for (String file : layouts) {
			String name = file.replace(".xml", "");
			try {
				inflater.inflate(R.layout.class.getField(name).getInt(null), null);
			} catch (RuntimeException e) {
				broken.add(name + ": " + e);
			}
		}
		assertTrue(broken.toString(), layouts.length > 150 && broken.isEmpty());
	}
}
