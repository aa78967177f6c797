package de.teltevia.armarkergenerator.codes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import de.teltevia.armarkergenerator.draggable.DraggableAdapter;

/**
 * Draws a square marker made of a white quiet zone, a one-cell black frame and numRows x
 * numColumns data cells. The code is a "0x" hex string with ceil(numColumns / 4) digits per row.
 */
public class MarkerView extends View {

	public static final byte radix = 16;
	public static final int defaultWhiteBoarder = 30; // [dp]
	
	private Paint paint;
	private float squareSize;
	private float offsetWidth;
	private float offsetHeight;
	private int whiteBoarder; // [px]
	private int[] bitMasks;
	private int[] rowMasks;
	
	private boolean touchEnabled = false;

	private int numRows, numColumns, markerSizeMM; // [mm]
	private String code;
	
	private static String validHexChars = "([0-9]|[a-f]|[A-F])";

	private boolean[][] codeMatrix;

	public MarkerView(Context context) {
		super(context);
		init(context);
	}

	public MarkerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MarkerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		bitMasks = new int[4];
		paint = new Paint();
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		whiteBoarder = (int) (defaultWhiteBoarder * metrics.density);
		
		for (int j = 0; j < 4; j++) {
			// Single-bit masks 1, 2, 4 and 8, one for each bit k of a hex digit.
			bitMasks[j] = (int) Math.pow(2, j);
		}
		
		// The view starts with an all-zero 4x4 code.
		setMarkerSize(4, 4, defaultWhiteBoarder);
	}
	
	/**
	 * Returns, whether Touch Event handler for drawing the code matrix is enabled.
	 */
	public boolean isTouchEnabled() {
		return touchEnabled;
	}

	/**
	 * Switches Touch Event handling for drawing the code matrix.
	 * @param touchEnabled Whether to enable touch events
	 */
	public void setTouchEnabled(boolean touchEnabled) {
		this.touchEnabled = touchEnabled;
	}

	/**
	 * Returns the hex code, which the marker is representing, left-padded with zeros to the full code length.
	 */
	public String getCodeAsString() {
		// There is one hex digit per 4 columns, rounded up. 6 rows of 6 columns give 6 * 2 = 12
		// digits.
		int strLen = numRows * (int) Math.ceil(numColumns / 4.0);
		String codePadded = String.format("%" + strLen + "s", code);
		// fill with zeros at the beginning until string size equals the requested size
		return codePadded.replace(' ', '0');
	}
	
	/**
	 * Returns the code, which the marker is representing as a byte array of ranges 0-15.
	 */
	public byte[][] getCodeAs2DByteArray() {
		return hexStringTo2DByteArray(code);
	}
	
	/**
	 * Sets the code for the marker by parsing the given string. Refer {@code isValidCode} for the valid characters.
	 * @param code
	 * @return Whether the code was successfully parsed and applied to the matrix
	 */
	public boolean setCode(String code) {
		// An invalid code leaves the current code and matrix unchanged.
		boolean isValidCode = isValidCode(code, numColumns, numRows);
		if (isValidCode) {
			this.code = code;
			this.codeMatrix = createCodeMatrixFromHexString();
		}
		return isValidCode;
	}
	
	public boolean[][] getCodeMatrix() {
		return codeMatrix;
	}
	
	public int getNumColumns() {
		return numColumns;
	}

	public int getNumRows() {
		return numRows;
	}

	public void setMarkerSize(CodeSet codeSet) {
		// CodeSet's constructor takes columns before rows, but this overload takes rows first.
		setMarkerSize(codeSet.getNumRows(), codeSet.getNumColumns(), codeSet.getMarkerSizeMM());
	}

	public void setMarkerSize(int numRows, int numColumns, int markerSizeMM) {
		this.numRows = numRows;
		this.numColumns = numColumns;
		this.markerSizeMM = markerSizeMM;
		rowMasks = new int[numRows];

		for (int i = 0; i < rowMasks.length; i++) {
			rowMasks[i] = 15 * (int) Math.pow(radix, numRows - i - 1);
		}

		// A valid code always has exactly this many digits: 5 rows of 6 columns give "0x" plus 10
		// zeros. Changing the size therefore discards the previous code.
		String codePadded = "0x";
		int strLen = numRows * (int) Math.ceil(numColumns / 4.0);
		// fill with zeros, so that the hex string definitely representing all bits of the code.
		for (int i = strLen; i > 0; i--) {
			codePadded += "0";
		}

		code = codePadded;
		codeMatrix = createCodeMatrixFromHexString();
	}

	/**
	 * Creates the code matrix from the hex code value and the current markerSize
	 * @return The resulting code
	 */
	private boolean[][] createCodeMatrixFromHexString() {
		// Indices 0 and last stay white as the quiet zone. Indices 1 and last-1 form the black
		// frame. Data cells sit at 2..numRows+1 and 2..numColumns+1.
		boolean[][] codeMatrix = new boolean[numRows+4][numColumns+4];
		
		// draw the outer border
		for (int i = 1; i < numRows + 4 - 1; i++) {
			codeMatrix[i][1] = true;
			codeMatrix[i][numColumns + 4 - 2] = true;
			if (i == 1 || i == numRows + 4 - 2)
				for (int j = 1; j < numColumns + 4 - 1; j++) {
					codeMatrix[i][j] = true;
				}
		}
		if (code != null){
			byte[][] codeParsed = hexStringTo2DByteArray(code);
			int cutLen = (int) Math.ceil(numColumns / 4.0);
			
			for (int i = 0; i < numRows; ++i)
				for (int j = 0; j < cutLen; ++j)
					for (int k = 0; k < 4; ++k) { 
						// "x = numColumns - 1" is the position to start with ...
						// "x = (cutLen - 1 - j)" moves it to an earlier byte
						// "x = 4 * (cutLen - 1 - j)" moves it a nibble further
						// "x = numColumns - 1 - 4 * (cutLen - 1 - j)" gives the position in the second array dimension
						// "x -= k" moves this step a bit more to the front to the correct starting position
						int x = numColumns - 1 - 4 * (cutLen - 1 - j) - k;
						// With 6 columns (cutLen 2), the second digit fills columns 5 down to 2
						// from its low bit, and the first digit fills only columns 1 and 0. That
						// digit's bits 2 and 3 give a negative x.
						if (x >= 0) { // the byte unit could be too long, we just want to draw some bits of it, so we drop the last rest of them here.
							int nibble = codeParsed[i][j];
							int mask = bitMasks[k];
							// Bit k of the digit sets the cell. The low bit is the rightmost
							// column of its group.
							codeMatrix[i+2][x+2] = (mask & nibble) >>> k == 1;
						}
					}
		}
		return codeMatrix;
	}

	/**
	 * Creates a hex code from the squared matrix of choices.
	 * @return The resulting code
	 */
	private String createHexCodeFromCodeMatrix() {
		// This is the inverse of createCodeMatrixFromHexString. Bits that fall outside the grid
		// stay 0, so the leading digit stays within the range isValidCode allows.
		int cutLen = (int) Math.ceil(numColumns / 4.0);
		byte[][] codeArray = new byte[numRows][cutLen];
		if (code != null){
			for (int i = 0; i < numRows; ++i)
				for (int j = 0; j < cutLen; ++j) {
					byte nibble = 0;
					for (int k = 0; k < 4; ++k) { 
						// "x = numColumns - 1" is the position to start with ...
						// "x = (cutLen - 1 - j)" moves it to an earlier byte
						// "x = 4 * (cutLen - 1 - j)" moves it a nibble further
						// "x = numColumns - 1 - 4 * (cutLen - 1 - j)" gives the position in the second array dimension
						// "x -= k" moves this step a bit more to the front to the correct starting position
						int x = numColumns - 1 - 4 * (cutLen - 1 - j) - k;
						if (x >= 0)
							nibble |= (codeMatrix[i+2][x+2] ? 1 : 0) << k;
					}
					codeArray[i][j] = nibble;
				}
				
		}
		return _2DByteArrayToHexString(codeArray);
	}
	
	/**
	 * Checks, whether the code is a valid signature for a marker of the specified size
	 * @param code The String to test
	 * @param numColumns Number of columns of the marker
	 * @param numRows Number of rows of the marker
	 */
	public static boolean isValidCode(String code, int numColumns, int numRows) {
		String tmp = "";
		String regex = "";
		
		int cutLen = (int) Math.ceil(numColumns / 4.0);
		int remainder = numColumns % 4;
		// parts counts the digits that carry a full 4 bits.
		int parts = (remainder == 0 ? cutLen : cutLen - 1); // the amount of columns, which can hold the full 4 bit expression
		int i;
		
		for (i = 0; i < parts; i++) {
			tmp += validHexChars;
		}
		if (remainder != 0) {
			// create a regex so that only hex values up to the maximum value possible without exceeding the specified bit size can be matched.
			int maxChecksum = (int) Math.pow(2, remainder) - 1;
			tmp = "[0-" + maxChecksum + "]" + tmp;
		}
		
		for (i = 0; i < numRows; i++) {
			regex += tmp;
		}
		
		regex = "0x" + regex; // require the hex prefix
		// matches() must fit the whole string, so the prefix and the exact length are both
		// enforced.
		return code.matches(regex);
	}
	
	private byte[][] hexStringTo2DByteArray(String code) {
		if (!isValidCode(code, numColumns, numRows))
			throw new IllegalArgumentException("String was no valid hex number!");

		int i, j, charIndex;
		int cutLen = (int) Math.ceil(numColumns / 4.0);
		// strip the hex prefix; each char in hex like 0x0F0000FF represents 4 bits of the binary code
		String codeParsed = code.substring(2);
		
		byte[][] subCodeMatrix = new byte[numRows][cutLen];
		
		for (i = numRows - 1; i >= 0; i--) {
			for (j = cutLen - 1; j >= 0; j--) {
				// The index is counted from the end of the string. Validation fixes the length at
				// numRows * cutLen, so this equals i * cutLen + j.
				charIndex = codeParsed.length() - 1 - (numRows - i - 1) * cutLen - (cutLen - j - 1);
				if (charIndex < 0) charIndex = 0; // just normalize invalid results
				// Parses one hex digit into the range 0..15.
				subCodeMatrix[i][j] = Byte.valueOf(String.valueOf(codeParsed.charAt(charIndex)), radix);
			}
		}
		
		return subCodeMatrix;
	}

	private String _2DByteArrayToHexString(byte[][] codeArray) {
		int cutLen = (int) Math.ceil(numColumns / 4.0);
		
		if (codeArray.length != numRows || codeArray[0].length != cutLen)
			throw new IllegalArgumentException("Array size does not meet specified marker size.");

		String codeAsHex = "0x";
		for (int i = 0; i < numRows; ++i)
			for (int j = 0; j < cutLen; ++j)
				codeAsHex += Integer.toHexString(codeArray[i][j]);
		
		// Returns null when a digit exceeds the bits its column group allows.
		return isValidCode(codeAsHex, numColumns, numRows) ? codeAsHex : null;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// A quiet zone of whiteBoarder px sits on each side. The frame plus the data take
		// numColumns + 2 square cells.
		float verticalAspect = getHeight() - whiteBoarder * 2;
		float horizontalAspect = getWidth() - whiteBoarder * 2;
		float horSqSi = horizontalAspect / (numColumns + 2);
		float verSqSi = verticalAspect / (numRows + 2);
		// Taking the smaller size keeps cells square. For a 300x400 px view, a 30 px border and a
		// 4x4 marker: 240/6 = 40 and 340/6 ≈ 56.7, so 40, and offsetHeight is (340 - 240) / 2 =
		// 50.
		squareSize = horSqSi < verSqSi ? horSqSi : verSqSi;
		offsetWidth = (horizontalAspect - squareSize * (numColumns + 2)) / 2.0f;
		offsetHeight = (verticalAspect - squareSize * (numRows + 2)) / 2.0f;
		
		for (int i = 0; i < numRows + 4; i++) {
			for (int j = 0; j < numColumns + 4; j++) {
				paint.setColor(codeMatrix[i][j] ? Color.BLACK : Color.WHITE);
				// The first and last rows and columns are drawn as whiteBoarder-wide strips, not
				// squares. For j = 0 the rect spans offsetWidth to offsetWidth + whiteBoarder.
				canvas.drawRect(
						offsetWidth
								+ (j > 0 ? whiteBoarder + (j - 1) * squareSize : 0)
								, offsetHeight
										+ (i > 0 ? whiteBoarder + (i - 1) * squareSize : 0)
								, offsetWidth
										+ whiteBoarder
										+ ((j - 1) * squareSize)
										+ (j == numColumns + 3 ? whiteBoarder : squareSize)
										, offsetHeight
												+ whiteBoarder
												+ ((i - 1) * squareSize)
												+ (i == numRows + 3 ? whiteBoarder : squareSize)
												, paint);
			}
		}
	}

	@Override
	public int getPaddingBottom() {
		// Padding is always reported as 0, so padding set on the view does not enter the
		// measurement.
		return 0;
	}

	@Override
	public int getPaddingLeft() {
		return 0;
	}

	@Override
	public int getPaddingRight() {
		return 0;
	}

	@Override
	public int getPaddingTop() {
		return 0;
	}
	
	@Override
	public int getSuggestedMinimumWidth() {
		// The printed size in mm is converted to px, plus the quiet zone on both sides.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, markerSizeMM, getResources().getDisplayMetrics()) + (whiteBoarder * 2);
        return (int) px;
	}
	
	@Override
	public int getSuggestedMinimumHeight() {
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, markerSizeMM, getResources().getDisplayMetrics()) + (whiteBoarder * 2);
        return (int) px;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = getPaddingLeft() + getSuggestedMinimumWidth() + getPaddingRight();
		// The view is never larger than the size the parent offers.
		w = Math.min(w, MeasureSpec.getSize(widthMeasureSpec));
		
		int h = getPaddingBottom() + getSuggestedMinimumHeight() + getPaddingTop();
		h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
		
		setMeasuredDimension(w, h);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchEnabled) { // if not enabled don't do anything to save CPU time
			float x = event.getX(), y = event.getY();
			
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				// Only data cells respond, because the frame and quiet zone lie outside this
				// range. The test uses squareSize and the offsets from the last onDraw.
				if ( x > offsetWidth + whiteBoarder + squareSize && x < offsetWidth + whiteBoarder + (numColumns + 1) * squareSize
						&& y > offsetHeight + whiteBoarder + squareSize && y < offsetHeight + whiteBoarder + (numRows + 1) * squareSize ) {
					
					// Truncation gives the data column index, 0 to numColumns-1.
					int col = (int) ((x - offsetWidth - whiteBoarder - squareSize) / squareSize);
					int row = (int) ((y - offsetHeight - whiteBoarder - squareSize) / squareSize);
					codeMatrix[row+2][col+2] = !codeMatrix[row+2][col+2];
					invalidate(); // redraw
					// Regenerates code so it keeps in step with the toggled cell.
					code = createHexCodeFromCodeMatrix();
					
					return true;
				}
			}
		}
			
		return super.onTouchEvent(event);
	}

	/**
	 * A marker layout: rows, columns and printed size in mm, under a fixed id.
	 */
	static public class CodeSet implements Parcelable, DraggableAdapter.IdentifiableListItem {

		final private int id;
		private int numColumns;
		private int numRows;
		private int markerSizeMM;
		private String name;
		
		
		public CodeSet(int id, String name, int numColumns, int numRows, int markerSizeMM) {
			this.id = id;
			this.name = name;
			this.numColumns = numColumns;
			this.numRows = numRows;
			this.markerSizeMM = markerSizeMM;
		}
		
		@Override
		public long getID() {
			return id;
		}

		public String getName() {
			return name;
		}
		
		public void setName(String newName) {
			name = newName;
		}

		public int getNumColumns() {
			return numColumns;
		}

		public int getNumRows() {
			return numRows;
		}

		public int getMarkerSizeMM() {
			return markerSizeMM;
		}

		public void setMarkerSizeMM(int newMarkerSizeMM) {
			markerSizeMM = newMarkerSizeMM;
		}

		
		@Override
		public String toString() {
			return name + " (" + numRows + "x" + numColumns + ")";
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof CodeSet) {
				CodeSet codeSet = (CodeSet) o;
				
				// A matching id alone does not make two code sets equal; name and sizes must match
				// too.
				return this.id == codeSet.id
						&& this.name.equals(codeSet.name)
						&& this.numColumns == codeSet.numColumns
						&& this.numRows == codeSet.numRows
						&& this.markerSizeMM == codeSet.markerSizeMM;
			} else
				return false;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Fields must be written in the order the Parcel constructor reads them: id, name,
			// columns, rows, size.
			dest.writeInt(id);
			dest.writeString(name);
			dest.writeInt(numColumns);
			dest.writeInt(numRows);
			dest.writeInt(markerSizeMM);
		}
		
		public static final Parcelable.Creator<CodeSet> CREATOR = new Parcelable.Creator<CodeSet>() {
			@Override
			public CodeSet createFromParcel(Parcel in) {
	            return new CodeSet(in);
	        }

			@Override
	        public CodeSet[] newArray(int size) {
	            return new CodeSet[size];
	        }
	    };

	    private CodeSet(Parcel in) {
	    	this.id = in.readInt();
	        name = in.readString();
	        numColumns = in.readInt();
	        numRows = in.readInt();
	        markerSizeMM = in.readInt();
	    }
	}
}
