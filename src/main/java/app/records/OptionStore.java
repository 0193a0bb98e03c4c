/*
 * Keeps flags, a language field, a sorted key/value table and named fixed-size data entries in one
 * RMS record store. Record 1 holds the header from serialize: flags, language, entry count, the
 * slot table and the entry names, padded with zeros to requiredSize. Entry i lives in record i +
 * 2. setFlag, insertKey, setField and clearKeys only set dirty in memory until writeHeader runs,
 * while saveEntry, removeEntry and clearAll rewrite the header themselves.
 */
package app.records;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class OptionStore
{
	protected int flags;
	public int entryCount, slotCount, nameLength;

	protected String storeName;
	protected String[] names;
	protected String[] keys;
	/**
	 * Kept in descending order by insertKey. The extra slot past slotCount receives the value
	 * pushed off the end and is never serialized.
	 */
	protected int[] values;
	protected int language;
	protected boolean dirty;
	protected int entrySize;

	public OptionStore(String name, int itemDataSize, int nameLen, int maxItems, int maxSlots) throws IOException
	{
		nameLength = nameLen;
		entryCount = maxItems;
		slotCount = maxSlots;
		storeName = name;
		names = new String[entryCount];
		keys = new String[slotCount + 1];
		values = new int[slotCount + 1];
		dirty = false;
		entrySize = itemDataSize;
		try
		{
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			// A new store sets flags 0, 1 and 2 and language -1, and shrinks entryCount to what
			// fits. It then adds the header and one placeholder record per entry, so saveEntry's
			// setRecord has a record to overwrite.
			if (rs.getNumRecords() == 0)
			{
				setFlag(1, true);
				setFlag(0, true);
				setFlag(2, true);
				setField(6, -1);
				int headerSize = requiredSize();
				int availableSize = rs.getSizeAvailable();

				// Each entry is budgeted its data plus 5 bytes, with 16 bytes spare. For example,
				// 10000 available, a 500-byte header and entrySize 95 give (10000 - 500 - 16) /
				// 100 = 94 entries.
				int remaining = availableSize - headerSize - 16;
				int perEntry = entrySize + 5;
				int fits = (remaining / perEntry);

				if (fits < entryCount)
					entryCount = fits;
				byte[] header = serialize();
				rs.addRecord(header, 0, header.length);
				header = null;
				System.gc();
				byte[] dummy = new byte[perEntry];
				for (int i = 0; i < entryCount; i++)
				{
					rs.addRecord(dummy, 0, dummy.length);
					System.gc();
				}
				rs.closeRecordStore();
				dummy = null;
				System.gc();
			}
			else
			{
				byte[] header = rs.getRecord(1);
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(header));
				header = null;
				flags = stream.readUnsignedByte();
				language = stream.readByte();
				// The stored count replaces maxItems, so it must not exceed the size of the names
				// array. Unused slots were written as empty keys and are skipped.
				entryCount = stream.readUnsignedByte();
				for (int i = 0; i < slotCount; i++)
				{
					String key = stream.readUTF();
					int value = stream.readInt();
					if (key.length() != 0)
						insertKey(key, value);
				}
				for (int i = 0; i < entryCount; i++)
				{
					String entryName = stream.readUTF();
					if (entryName.length() == 0)
						entryName = null;
					names[i] = entryName;
				}
				stream.close();
				stream = null;
				rs.closeRecordStore();
				rs = null;
				System.gc();
			}
		}
		catch (RecordStoreException ex)
		{
			throw new IOException(ex.getMessage());
		}
	}

	/**
	 * Each name is budgeted a two-byte UTF length plus two bytes per character, and each slot four
	 * more for its int, plus three bytes for flags, language and count. For example, 10 entries, 5
	 * slots and nameLength 8 give 10 * 18 + 5 * 22 + 3 = 293.
	 */
	private int requiredSize()
	{
		return ((entryCount * (nameLength * 2 + 2)) + (slotCount * (nameLength * 2 + 6)) + 3);
	}

	private byte[] serialize() throws IOException
	{
		int requiredSize = requiredSize();
		ByteArrayOutputStream stream = new ByteArrayOutputStream(requiredSize);
		DataOutputStream dos = new DataOutputStream(stream);
		dos.writeByte(flags);
		dos.writeByte(language);
		dos.writeByte(entryCount);
		for (int i = 0; i < slotCount; i++)
		{
			if (keys[i] == null)
				dos.writeUTF("");
			else
				dos.writeUTF(keys[i]);
			dos.writeInt(values[i]);
		}
		for (int i = 0; i < entryCount; i++)
		{
			if (names[i] == null)
				dos.writeUTF("");
			else
				dos.writeUTF(names[i]);
		}
		dos.flush();
		dos = null;
		System.gc();
		// Padding keeps the header at exactly requiredSize bytes; longer content is rejected.
		if (stream.size() > requiredSize)
			throw new IOException("Option data are too long");
		int padding = requiredSize - stream.size();
		for (int i = 0; i < padding; i++)
			stream.write(0);
		stream.flush();
		stream.close();
		byte[] result = stream.toByteArray();
		stream = null;
		return result;
	}

	public void setFlag(int index, boolean value)
	{
		int oldFlags = flags;
		// Only bits 0 to 5 can change, and dirty is set only if a bit actually flips.
		if ((index <= 5) && (index >= 0))
			if (value)
				flags |= 1 << index;
			else
				flags &= ~(1 << index);
		if (oldFlags != flags)
			dirty = true;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public boolean getFlag(int index)
	{
		if ((index > 5) || (index < 0))
			return false;
		if ((flags & (1 << index)) != 0)
			return true;
		return false;
	}

	/**
	 * Shifts lower-or-equal values down one place, so the new key goes ahead of equal ones. For
	 * example, values 50, 30, 10 with 30 inserted become 50, 30, 30, and 10 moves to the spare
	 * slot.
	 */
	public void insertKey(String keyName, int value)
	{
		int i = slotCount - 1;
		while ((i >= 0) && (value >= values[i]))
		{
			values[i + 1] = values[i];
			keys[i + 1] = keys[i];
			i--;
		}
		values[i + 1] = value;
		keys[i + 1] = keyName;
		if (i < slotCount)
			dirty = true;
	}

	/**
	 * With descending order, this is the smallest value the table keeps.
	 */
	public int lastValue()
	{
		return values[slotCount - 1];
	}

	public void setField(int index, int value)
	{
		if (getField(index) != value)
			dirty = true;
		switch (index)
		{
			case 6:
				language = value;
		}
	}

	public int getField(int index)
	{
		switch (index)
		{
			case 6:
				return language;
		}
		return -1;
	}

	public String getKey(int index)
	{
		return keys[index];
	}

	public int getValue(int index)
	{
		return values[index];
	}

	/**
	 * Frees the slot by clearing its name; the entry record keeps its old bytes until the slot is
	 * reused.
	 */
	public void removeEntry(String name) throws IOException
	{
		int index = indexOf(name);
		if (index < 0)
			return;
		names[index] = null;
		writeHeader();
	}

	public String[] getNames()
	{
		return names;
	}

	public void clearAll() throws IOException
	{
		for (int i = 0; i < entryCount; i++)
			names[i] = null;
		writeHeader();
	}

	public void clearKeys()
	{
		for (int i = 0; i < slotCount; i++)
		{
			if (keys[i] != null)
				dirty = true;
			keys[i] = null;
			values[i] = 0;
		}
	}

	/**
	 * Data are zero-padded to entrySize. A same-named entry is overwritten; otherwise the first
	 * unnamed slot is used. The name and header change only after the record write succeeds, and a
	 * full store surfaces as an IOException.
	 */
	public void saveEntry(String name, byte[] data) throws IOException
	{
		if (data.length > entrySize)
			throw new IOException("Game data are too long");
		if (data.length < entrySize)
		{
			byte[] tmp = new byte[entrySize];
			for (int i = 0; i < data.length; i++)
				tmp[i] = data[i];
			data = tmp;
			tmp = null;
		}
		int slotId = indexOf(name);
		if (slotId < 0)
			slotId = findFreeSlot();
		try
		{
			if (slotId < 0)
				throw new RecordStoreFullException("No free slot for " + name);
			slotId += 2;
			RecordStore rs = RecordStore.openRecordStore(storeName, false);
			rs.setRecord(slotId, data, 0, data.length);
			rs.closeRecordStore();
			rs = null;
			data = null;
			System.gc();
		}
		catch (RecordStoreException ex)
		{
			throw new IOException(ex.getMessage());
		}
		names[slotId - 2] = name;
		writeHeader();
	}

	public int countEntries()
	{
		int count = 0;
		for (int i = 0; i < entryCount; i++)
			if (names[i] != null)
				count++;
		return count;
	}

	private int findFreeSlot()
	{
		for (int i = 0; i < entryCount; i++)
			if (names[i] == null)
				return i;
		return -1;
	}

	public int indexOf(String name)
	{
		for (int i = 0; i < entryCount; i++)
		{
			String tmp = names[i];
			if ((tmp != null) && (tmp.equals(name)))
				return i;
		}
		return -1;
	}

	public DataInputStream openNamedEntry(String name) throws IOException
	{
		int index = indexOf(name);
		if (index < 0)
			return null;
		return openEntryStream(index);
	}

	public void writeHeader() throws IOException
	{
		byte[] data = serialize();
		try
		{
			RecordStore rs = RecordStore.openRecordStore(storeName, false);
			rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
			rs = null;
		}
		catch (RecordStoreException ex)
		{
			throw new IOException(ex.getMessage());
		}
		data = null;
		dirty = false;
		System.gc();
	}

	/**
	 * Takes a slot index, not a record id; adding 2 skips the header record.
	 */
	public DataInputStream openEntryStream(int entryIndex) throws IOException
	{
		try
		{
			byte[] data = null;
			entryIndex += 2;
			RecordStore rs = RecordStore.openRecordStore(storeName, false);
			data = rs.getRecord(entryIndex);
			rs.closeRecordStore();
			rs = null;
			System.gc();
			return new DataInputStream(new ByteArrayInputStream(data));
		}
		catch (RecordStoreException ex)
		{
			throw new IOException(ex.getMessage());
		}
	}
}
