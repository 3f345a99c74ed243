/*
 * Stores and queries a list of BlockedContact locations through static methods. Which backend is
 * used is decided once at class load from the microedition.location.version system property: when
 * it is present, each operation forwards to LandmarkStorage; otherwise the whole list is read from
 * and written back to one "locations.dat" record through FileStore. In the file-based path, each
 * read or write is tried at most twice, with a random pause between tries. Changes follow a load,
 * edit the Vector in memory, then save the whole list.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * Location persistence and lookup. Delegates to the JSR-179 backend when present,
 * falls back to a stored vector otherwise.
 */
public final class LocationStore
{
	/**
	 * Fixed at class initialisation, so every call in the process uses the same backend.
	 */
	private static final boolean locationApiAvailable;
	
	static
	{
		// Only presence is tested; the property's value is not examined.
		locationApiAvailable = (System.getProperty("microedition.location.version") != null);
	}

	/** Opens a platform URL for the given locations list. Returns true on success. */
	public static final boolean openPlatformUrl(Vector locations, MIDlet owner)
	{
		if (!locationApiAvailable)
		{
			return false;
		}

		// Landmarks are synced before the URL is built, so the URL reflects the given list.
		LandmarkStorage.syncLandmarks(locations);
		String url = LandmarkStorage.buildMapUrl(locations);
		if (url != null)
		{
			try
			{
				// A ConnectionNotFoundException from the platform falls through to return false.
				owner.platformRequest(url);
				return true;
			}
			catch (ConnectionNotFoundException ex)
			{
			}
		}
		return false;
	}

	/** Finds the nearest location within preferredDistance. Uses JSR-179 when available, otherwise the stored list. */
	public static final BlockedContact findNearest(Vector locations, BlockedContact origin, float preferredDistance, boolean onlyMapLocations)
	{
		// Any Exception from either path is swallowed, and the caller gets null as if nothing
		// matched.
		try
		{
			if (locationApiAvailable)
			{
				// Delegate to JSR-179 API path
				return LandmarkStorage.findNearest(locations, origin, preferredDistance, onlyMapLocations);
			}
			else
			{
				boolean onlyMap = onlyMapLocations;
				float maxDistance = preferredDistance;
				BlockedContact target = origin;
				// Fallback path using the stored locations
				Vector sourceList = locations;
				// A null list means the candidates are loaded from storage, with the same onlyMap
				// filter applied.
				if (locations == null)
				{
					sourceList = LocationStore.loadLocations(onlyMap);
				}
				if (sourceList == null || sourceList.size() == 0)
				{
					return null;
				}
				BlockedContact best = null;
				float bestScore = Float.MAX_VALUE;
				int total = sourceList.size();
				int i = 0;
				while (i < total)
				{
					BlockedContact candidate = (BlockedContact) sourceList.elementAt(i);
					// This condition is equivalent to "not onlyMap, or the candidate is stored".
					if (!onlyMap || onlyMap && candidate.stored)
					{
						float effectiveMaxA = LocationStore.effectiveRange(candidate, maxDistance);
						float effectiveMaxB = LocationStore.effectiveRange(target, maxDistance);
						double distance = candidate.distanceTo(target);
						// Example: a candidate with accuracies 30 and NaN gives max(50, 30) = 50
						// for fallback 50, and a target with 80 and 20 gives 80. The sum is 130,
						// so a distance of 100 scores 100, while 140 yields NaN and is skipped.
						float withinFloat = LocationStore.withinRange(effectiveMaxA, effectiveMaxB, (float) distance);
						// The strict less-than keeps the earliest candidate when two distances
						// tie.
						if (!Float.isNaN(withinFloat) && withinFloat < bestScore)
						{
							bestScore = withinFloat;
							best = candidate;
						}
					}
					i += 1;
				}
				return best;
			}
		}
		catch (Exception firstTry)
		{
		}
		return null;
	}

    static final float withinRange(float limitA, float limitB, float candidate)
    {
        // A distance equal to the sum of both limits counts as out of range.
        return candidate < limitA + limitB ? candidate : Float.NaN;
    }

    private static final float effectiveRange(BlockedContact location, float fallback)
    {
        return maxIgnoringNaN(location.horizontalAccuracy, location.verticalAccuracy, fallback);
    }

    /**
     * Example: (NaN, 30, 20) gives 30; (10, NaN, 20) gives 20; when both values are NaN the
     * fallback is returned.
     */
    static final float maxIgnoringNaN(float val, float altVal, float fallback)
    {
        float result = fallback;
        if (!Float.isNaN(val) && val > result)
        {
            result = val;
        }
        if (!Float.isNaN(altVal) && altVal > result)
        {
            result = altVal;
        }
        return result;
    }

    /** Removes the specified location. Returns true if a location was removed and the list saved. */
	public static final boolean removeLocation(BlockedContact target)
	{
		if (locationApiAvailable)
		{
			return LandmarkStorage.removeLandmark(target);
		}
		else
		{
			// The unfiltered list is loaded so that saving it back does not drop unstored entries.
			Vector records = loadLocations(false);
			if (records != null)
			{
				int idx = -1;
				int count = records.size();
				int i = 0;
				// The loop does not stop at the first match, so idx ends at the last equal entry,
				// and only that one is removed.
				while (i < count)
				{
					if (target.equals((BlockedContact) records.elementAt(i)))
					{
						idx = i;
					}
					i += 1;
				}
				if (idx > -1)
				{
					records.removeElementAt(idx);
					// If both save attempts fail, false is returned and the in-memory removal is
					// discarded.
					if (saveWithRetry(records,1))
					{
						return true;
					}
				}
			}
			return false;
		}
	}

	/** Clears all stored locations. */
	public static final void clearLocations()
	{
		if (locationApiAvailable)
		{
			LandmarkStorage.clearLandmarks();
		}
		else
		{
			// null is passed as the whole list written to locations.dat.
			saveWithRetry(null,1);
		}
	}

    /**
     * Loads all stored locations (or only map locations if specified).
     *
     * @param onlyMapLocations If true, only load map locations.
     * @return A vector of stored locations.
     */
    public static final Vector loadLocations(boolean onlyMapLocations)
	{
		Vector locations;
		if (locationApiAvailable)
		{
			locations = LandmarkStorage.getLandmarks(onlyMapLocations);
		}
		else
		{
			// One retry means at most two read attempts.
			locations = loadWithRetry(1, onlyMapLocations);
		}
		return locations;
	}

    public static final Vector loadSortedLocations()
	{
		Vector locations = loadLocations(false);
		if (locations != null)
		{
			// Sorted in place with NameComparator; a null result is returned unchanged.
			MiscUtil.sortVector(locations,new NameComparator());
		}
		return locations;
	}

    private static final Vector loadWithRetry(int retries, boolean onlyMapLocations)
	{
		Vector locations;
		while (true)
		{
			locations = new Vector();
			// The class object is looked up once and cached in locationClass for later reads.
			Class storageClass = locationClass;
			if (locationClass == null)
			{
				Class loadedClass = loadClassByName("unnamed.BlockedContact");
				locationClass = loadedClass;
				storageClass = loadedClass;
			}
			// A fresh Vector is made for each attempt, so elements from a failed read are not
			// carried over.
			ByteCode status = FileStore.readRecord(IoUtils.defaultPrefix, locations, storageClass, "locations.dat", null);
			switch (status.code)
			{
			// Status codes 1 and 2 are both treated as a usable read; any other code is retried or
			// gives null.
			case 1:
			case 2:
				if (onlyMapLocations)
				{
					int index = 0;
					int size = locations.size();
					while (index < size)
					{
						BlockedContact location = (BlockedContact)locations.elementAt(index);
						if (!location.stored)
						{
							// index and size are decremented after a removal so the element that
							// shifts into this slot is checked next. Example: removing at index 2
							// of 5 re-checks index 2 with size 4.
							locations.removeElementAt(index);
							index -= 1;
							size -= 1;
						}
						index += 1;
					}
				}
				return locations;

			default:
				if (retries > 0)
				{
					retries -= 1;
					backoffSleep();
					continue;
				}
				return null;
			}
		}
	}

	private static final void backoffSleep()
	{
		try
		{
			// Pauses between 500 and 999 ms; an interrupt just ends the pause early.
			Thread.sleep(500 + new Random().nextInt(500));
		}
		catch (InterruptedException ignored2)
		{
		}
	}

    /** Attempts to update a stored location's name. Returns 3 if updated, otherwise -1. */
	public static final byte updateLocationName(BlockedContact location, String newName)
	{
		byte result;
		if (locationApiAvailable)
		{
			result = LandmarkStorage.updateLandmarkName(location, newName);
		}
		else
		{
			String updatedValue = newName;
			BlockedContact lookupTarget = location;
			// The unfiltered list is loaded so the rewrite keeps every entry.
			Vector bag = loadWithRetry(1, false);
			if (lookupTarget != null && bag != null && bag.size() != 0)
			{
				BlockedContact matched = null;
				int index = -1;
				int count = bag.size();
				int i = 0;
				while (i < count)
				{
					matched = (BlockedContact) bag.elementAt(i);
					if (lookupTarget.equals(matched))
					{
						index = i;
						// Stops at the first equal entry, whereas removeLocation takes the last.
						break;
					}
					i += 1;
				}
				if (index != -1)
				{
					matched.name = updatedValue;
					bag.setElementAt(matched, index);
					if (saveWithRetry(bag,1))
					{
						// The caller's object is renamed only after the save succeeds; on failure
						// it keeps its old name.
						lookupTarget.name = updatedValue;
						result = 3;
					}
					else
					{
						result = -1;
					}
				}
				else
				{
					result = -1;
				}
			}
			else
			{
				result = -1;
			}
		}
		return result;
	}

    /** Saves a location. Returns 1 if an existing location was replaced, 2 if added, -1 on error. */
	public static final byte saveLocation(BlockedContact newLocation)
	{
		byte resultCode;

        if (locationApiAvailable)
		{
			resultCode = LandmarkStorage.storeLandmark(newLocation, Float.NaN);
		}
		else
		{
			float proximity = Float.NaN;
			BlockedContact pending = newLocation;
			Vector existing = loadWithRetry(1, false);

			if (existing == null)
			{
				// the stored places could not be read: writing would replace them
				return -1;
			}
			else
			{
				BlockedContact nearest = null;
				if (!Float.isNaN(proximity))
				{
					int foundIdx = -1;
					double bestDist = 0.0;
					int total = existing.size();
					int i = 0;
					while (i < total)
					{
						BlockedContact candidate = (BlockedContact) existing.elementAt(i);
						double dist = candidate.distanceTo(pending);
						if (dist < proximity && (nearest == null || dist < bestDist))
						{
							nearest = candidate;
							bestDist = dist;
							foundIdx = i;
						}
						i += 1;
					}
					if (nearest != null)
					{
						existing.setElementAt(pending, foundIdx);
						pending = null;
					}
				}
			}

			if (pending != null)
			{
				existing.addElement(pending);
			}

			// Returns 1 when pending took the place of an existing entry, 2 when it was appended,
			// and -1 if both save attempts fail.
			resultCode = saveWithRetry(existing,1)
					? (pending == null ? (byte) 1 : (byte) 2)
					: (byte) -1;
		}
		return resultCode;
	}

	/** Saves the given locations list. Returns true if successful. */
	public static final boolean saveLocations(Vector locations)
	{
		boolean success;
		if (locationApiAvailable)
		{
			success = LandmarkStorage.saveLandmarks(locations);
		}
		else
		{
			success = saveWithRetry(locations,1);
		}

		return success;
	}

	/** Saves the vector to storage, retrying on failure. */
	private static final boolean saveWithRetry(Vector locations, int retries)
	{
		// With retries set to 1, at most two saves are attempted.
		while (!FileStore.saveVector(IoUtils.defaultPrefix, "locations.dat", locations))
		{
			if (retries > 0)
			{
				retries -= 1;
				backoffSleep();
				continue;
			}

			return false;
		}
		return true;
	}

	/** True if JSR-179 location support is available. */
	public static final boolean isPlatformSupported()
	{
		return locationApiAvailable;
	}

    private static Class loadClassByName(String pack)
    {
        try
        {
            return Class.forName(pack);
        }
        catch (ClassNotFoundException ex)
        {
            // Turned into an Error, so the catch of Exception in findNearest does not absorb it.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

	private static Class locationClass = null;
}
