/*
 * Holds one protocol frame as an int array of unsigned byte values, with a read cursor for
 * sequential decoding. Frames are loaded with setData, header fields are filled by
 * fillInformation, and the read methods advance one pointer that reset sets back to zero;
 * toByteArray converts the values back for sending.
 */
package art.servers.colorsserver.M.protocol;

import art.library.utils.common.ArrayUtils;

public class M_Message {
	/**
	 * Each element is in 0..255 when filled from bytes; setData(int[]) copies values unchanged.
	 */
	public int[] data;
	/**
	 * Index of the next value to read, shared by every read method.
	 */
	private int pointer = 0;
	public boolean isAck = false;
	public boolean isNack = false;
	public boolean isTrcam = false;
	public int directive = 0;
	public int controller = 0;
	public int table = 0;

	public void fillInformation() {

		// Only frames that start with STX are parsed; otherwise the fields keep their previous
		// values. Values are masked to 7 bits, and table is set only for a full table read.
		if (data[0] == M_ProtocolAnalyser.STX) {
			controller = data[1] & 0x7F;
			directive = data[2] & 0x7F;
			if (directive == M_ProtocolWriter.M_READ_TABLE_FULL) {
				table = data[3] & 0x7F;
			}
		}

	}

	/**
	 * Java bytes are signed, so each byte is masked with 0xFF: 0xCA is stored as 202, not -54.
	 */
	public void setData(byte[] input) {
		this.data = new int[input.length];
		for (int i = 0; i < this.data.length; i++)
			this.data[i] = input[i] & 0xFF;
	}

	public void setData(int[] input) {
		this.data = new int[input.length];
		for (int i = 0; i < this.data.length; i++)
			this.data[i] = input[i];
	}

	public void reset() {
		this.pointer = 0;
	}

	public int length() {
		return this.data.length;
	}

	public int readByte() throws Exception {
		return this.data[pointer++];
	}

	/**
	 * Little-endian: values 0x34 then 0x12 give 0x1234, while readShortHigh reads the same pair as
	 * 0x3412.
	 */
	public int readShort() throws Exception {
		return readByte() + (readByte() << 8);
	}

	public int readShortHigh() throws Exception {
		return (readByte() << 8) + readByte();
	}

	/**
	 * Little-endian over four values; a last value of 0x80 or more shifts into bit 31 and makes
	 * the result negative.
	 */
	public int readInt() throws Exception {
		return readByte() + (readByte() << 8) + (readByte() << 16) + (readByte() << 24);
	}

	public int readIntHigh() throws Exception {
		return (readByte() << 24) + (readByte() << 16) + (readByte() << 8) + readByte();
	}

	/**
	 * Returns everything from the pointer to the end without advancing the pointer.
	 */
	public int[] readFully() throws Exception {
		int[] resultado = new int[this.data.length - this.pointer];
		System.arraycopy(this.data, this.pointer, resultado, 0, resultado.length);
		return resultado;
	}

	/**
	 * Copies count values from the pointer and advances past them; a count beyond the remaining
	 * data throws from System.arraycopy.
	 */
	public int[] readIntArray(int count) throws Exception {
		int[] resultado = new int[count];
		System.arraycopy(this.data, this.pointer, resultado, 0, resultado.length);
		pointer += count;
		return resultado;
	}

	/**
	 * Already true when the pointer reaches the last index: for length 5 and pointer 4, eof
	 * reports true although one value is still unread.
	 */
	public boolean eof() {
		return (this.pointer >= (this.data.length - 1));
	}

	public byte[] toByteArray() {
		return ArrayUtils.toByteArray(this.data);
	}

	public boolean isCountingDetectorQuery() {
		return (data[0] == 32);
	}

	public boolean isPRHQuery() {
		return (data[0] == 64);
	}

	@Override
	public String toString() {
		String result = "<< ";
		try {
			for (int i = 0; i < this.data.length; i++) {
				// Masking keeps each value to two hex digits, so the output is "<< " followed by
				// space-separated pairs.
				String svalue = String.format("%02X", (data[i] & 0xFF));
				result += svalue + " ";
			}
		} catch (Exception e) {
		}
		return result;
	}

}
