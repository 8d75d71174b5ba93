import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Screen and game loop of the tennis game. Nearly all state lives in the static arrays, so every
 * index used here must match the code that loads and saves those arrays.
 */
public final class TennisCanvas extends Canvas
    implements Runnable, PlayerListener
{

    private static final byte byteTable[];
    private static byte stateByte;
    private static final int valueTable[];
    private static final int ballTable[];
    private static int count;
    private static int lastEvent;
    private static int counter;
    private static int cornerIcons[];
    private static final int constTable[];
    private static boolean fallbackMode;

    private static Font font;

    private static Graphics graphics;

    private static String helpText[][];

    private static Image images[];

    private static Image backgroundImage;

    private static int resid[];

    private static final String contentTypes[] = {"audio/x-wav", "audio/midi", "audio/mpeg", "appliaction/x-smaf"};

    private static final short initialValues[] = { 1, 1, 1, 1, 1, 1, 1, 1 };

    private static String textstrings[];

    private Thread thread = null;

    private static byte stateArray[];

    private static short defpos[];

    private static int flags[];

    private static long longState[];

    private void drawMainMenu()
    {
        // Bits in flags[21] pick which score rows appear; several can be set at once, so rows draw
        // over each other in the order below.
        if( ( flags[21] & 0x0200) != 0 )
        {
            drawSprite( 0, 0, 75, 90 );
            drawSprite( 1, 0, 105, 90 );

        	if( ( flags[21] & 0x100) != 0 && stateArray[4396] == 3 )
        	{
        		drawText( textstrings[40], 88, 80, 1 );
        	}
        }

        if( ( flags[21] & 0x0400) != 0 )
        {
        	drawText("GAME", 88, 80, 1);
        	drawSprite( 0, 1, 75, 90 );
            drawSprite( 1, 1, 105, 90 );
        }

        if( ( flags[21] & 0x0800) != 0 && stateArray[4379] == 1 )
        {
        	drawText("SET", 88, 80, 1);
        	drawSprite( 0, 2, 75, 90 );
        	drawSprite( 1, 2, 105, 90 );
        }

        // The score frame and the status message are skipped only while bit 0x0800 is set and
        // stateArray[4379] is 2.
        if( ( flags[21] & 0x0800) == 0 || stateArray[4379] != 2 )
        {
            drawImageClipped(images[0], 85, 90, 90, 106, 10, 16);
            drawImageClipped(images[0], 65, 90 + 17, 45, 106, 19, 10 );
            drawImageClipped(images[0], 95, 90 + 17, 13, 106, 19, 10 );

            drawStatusMessage();
        }

    	// Lowers the count in stateArray[13], the slot buildMenuItems fills with its action list.
    	stateArray[13] -= 1;

	}

    private void drawTitleButtons()
    {

        int finishy = 0;
        int finishx = 0;
        int xpos;

		// stateArray[4386] moves the score to the bottom (+72) or top (-79) and stateArray[4387]
		// picks the side; with both 0 the digits land at x 21 and 51, y 162.
		if( stateArray[4386] == 0 )
		{
			if( stateArray[4387] == 0)
			{
				finishx = -54;
				finishy = 72;
			}
			else
			{
				finishx = 54;
				finishy = 72;
			}
		}
		else
		{
			if( stateArray[4387] == 0)
			{
				finishx = 54;
				finishy = -79;
			}
			else
			{
				finishx = -54;
				finishy = -79;
			}
		}

		drawSprite( 0, 0, xpos = ( 75 + finishx ), 90+finishy );
	    drawSprite( 1, 0, xpos + 30, 90+finishy );

        drawImageClipped(images[0], 85+finishx, 90+finishy, 90, 106, 10, 16);
        drawImageClipped(images[0], 65+finishx, 107+finishy, 45, 106, 19, 10 );
        drawImageClipped(images[0], 95+finishx, 107+finishy, 13, 106, 19, 10 );

    	stateArray[13] -= 1;

	}

    private void drawPageList()
    {
    	// Line spacing is the font height plus 2; with a 14 pixel font lines start at y 6, 22, 38
    	// and so on.
    	int ypos = font.getHeight() + 2;

    	graphics.setColor( 0xFFFF66 );
    	graphics.fillRect( 0, 0, defpos[0], defpos[1] );

    	graphics.setColor( 0xB4F0 );
    	graphics.fillRect( 2, 2, defpos[0] - 4, defpos[1] - 4 );


    	graphics.setColor( 0x00FF0000 );
    	graphics.drawRect( 2, 2, defpos[0] - 4, defpos[1] - 4 );
    	graphics.drawRect( 3, 3, defpos[0] - 6, defpos[1] - 6 );

    	// Draw the current page number
    	graphics.setColor( 0 );

		drawText( (lastEvent + 1) + "/" + 3, 81, 206, 0 );

		// On the first page only the right arrow is drawn, on the last only the left one
		if( lastEvent == 0)
		{
			drawText(">", 139, 206, 2);
		}
		else
		{
			if( lastEvent == 2)
			{
				drawText("<", 37, 206, 0);
			}
			else
			{
				drawText("<", 37, 206, 0);
				drawText(">", 139, 206, 2);
			}
		}

        // Nine lines are drawn from helpText[lastEvent] starting at row count, so each page needs
        // at least count + 9 rows.
        int lowpos = count;

        for( int ediheap = 0; ediheap < 9; ediheap++ )
        {
        	drawOutlinedString( 9038363, helpText[lastEvent][lowpos], 8, 4 + ( ediheap * ypos ) + 2, 20 );
        	lowpos++;
        }
    }

    private void drawStatusMessage()
    {
    	// Only the first matching bit draws a message: 0x0040, then 0x0080, 0x0020, 0x01, 0x02 and
    	// last the flags[53]/flags[87] bits.
    	if( ( flags[21] & 0x0040 ) != 0 )
        {
        	drawText(textstrings[37], 88, 70, 1);
        	drawSprite( 0, 0, 75,  90);
            drawSprite( 1, 0, 105, 90 );

            return;
        }
        else if( ( flags[21] & 0x0080 ) != 0 )
        {
        	drawText(textstrings[38] + textstrings[5] + textstrings[37], 88, 70, 1);
            return;
        }
        else if( ( flags[21] & 0x0020 ) != 0 )
        {
        	drawText(textstrings[39], 88, 70, 1);
            return;
        }
        else if( ( flags[ 21 ] & 0x01 ) != 0 )
        {
        	drawText(textstrings[41] + textstrings[5] + textstrings[44], 88, 70, 1);
        }
        else if( ( flags[ 21 ] & 0x02 ) != 0 )
        {
        	drawText(textstrings[42] + textstrings[5] + textstrings[44], 88, 70, 1);
        }
        else if( ( flags[ 53 ] & 0x00200000 ) != 0 || ( flags[87] & 0x00200000 ) !=0)
        {
        	drawText(textstrings[43] + textstrings[5] + textstrings[44], 88, 70, 1);
        }
	}

	private void buildMenuItems()
	{
		// Offsets of the serving and the receiving side
		int cplayer_offset = 43;
		int oplayer_offset = 77;
		int cplayer_serving_offset = 4415;

		// A nonzero stateArray[4389] swaps which flags block (43 or 77) and which serving block
		// (4415 or 4427) count as the current side.
		if( stateArray[ 4389 ] != 0)
		{
			oplayer_offset = 43;
			cplayer_offset = 77;

			cplayer_serving_offset = 4427;
		}


		// Bit 0x080000 in flags[2] skips the court and adds action 0 at the end of the list.
		if( ( flags[2] & 0x080000) == 0)
		{
			drawCourt();
		}

		// Build the list of actions to run, counted in stateArray[13]
		stateArray[13] = -1;

		if( ( flags[ 2] & 0x010000 ) != 0 )
		{
			// Pre-increments the count, then writes at 14 + count, so entries start at
			// stateArray[14] and stateArray[13] always holds the index of the last one; three
			// entries fill 14 to 16 and leave 2.
			stateArray[13 + ++stateArray[13] + 1] = 10;
		}

		// Where entry 3 (and 4 when bit 0x0400 is set) falls relative to entries 1 and 2 depends
		// on where flags[115] lies against the two sides' values.
		if( flags[115] < flags[cplayer_offset + 1] || stateArray[cplayer_serving_offset + 3] == 2 )
		{
			stateArray[13 + ++stateArray[13] + 1] = 3;


			if( ( flags[ 2] & 0x0400) != 0 )
			{
				stateArray[13 + ++stateArray[13] + 1] = 4;
			}
		}


		stateArray[13 + ++stateArray[13] + 1] = 1;

		if( ( flags[ 2] & 0x004000 ) != 0 )
		{
			stateArray[13 + ++stateArray[13] + 1] = 8;
		}

		if( ( flags[ 2] & 0x002000 ) != 0 )
		{
			stateArray[13 + ++stateArray[13] + 1] = 7;
		}

		if( flags[cplayer_offset+1] <= flags[115] && flags[115] <= flags[oplayer_offset+1] )
		{
			stateArray[13 + ++stateArray[13] + 1] = 3;


			if( ( flags[ 2] & 0x0400) != 0 )
			{
				stateArray[13 + ++stateArray[13] + 1] = 4;
			}
		}

		stateArray[13 + ++stateArray[13] + 1] = 2;

		if( flags[115] > flags[oplayer_offset+1] )
		{
			stateArray[13 + ++stateArray[13] + 1] = 3;

			if( ( flags[ 2] & 0x0400) != 0 )
			{
				stateArray[13 + ++stateArray[13] + 1] = 4;
			}
		}

		if( ( stateArray[4363] & 0x1) != 0 )
		{
			stateArray[13 + ++stateArray[13] + 1] = 11;
		}

		if( ( flags[ 2] & 0x080000 ) != 0 )
		{
			stateArray[13 + ++stateArray[13] + 1] = 0;
		}

		// The order built above is the order handed to runActions.
		runActions();

	}

	/**
	 * Same list as buildMenuItems except the optional first entry, which is 9 on bit 0x008000
	 * instead of 10 on bit 0x010000.
	 */
	private void buildMenuItemsAlt()
	{
		// Offsets of the serving and the receiving side
		int cplayer_offset = 43;
		int oplayer_offset = 77;
		int cplayer_serving_offset = 4415;

		if( stateArray[ 4389 ] != 0)
		{
			oplayer_offset = 43;
			cplayer_offset = 77;

			cplayer_serving_offset = 4427;
		}

		if( ( flags[2] & 0x080000) == 0)
		{
			drawCourt();
		}


		// Build the list of actions to run, counted in stateArray[13]
		stateArray[13] = -1;

		if( ( flags[ 2] & 0x008000 ) != 0 )
		{
			stateArray[13 + ++stateArray[13] + 1] = 9;
		}

		if( flags[115] < flags[cplayer_offset+1] || stateArray[cplayer_serving_offset + 3] == 2 )
		{
			stateArray[13 + ++stateArray[13] + 1] = 3;


			if( ( flags[ 2] & 0x0400) != 0 )
			{
				stateArray[13 + ++stateArray[13] + 1] = 4;
			}

		}

		stateArray[13 + ++stateArray[13] + 1] = 1;

		if( ( flags[ 2] & 0x004000 ) != 0 )
		{
			stateArray[13 + ++stateArray[13] + 1] = 8;
		}

		if( ( flags[ 2] & 0x002000 ) != 0 )
		{
			stateArray[13 + ++stateArray[13] + 1] = 7;
		}

		if( flags[cplayer_offset+1] <= flags[115] && flags[115] <= flags[oplayer_offset+1] )
		{
			stateArray[13 + ++stateArray[13] + 1] = 3;


			if( ( flags[ 2] & 0x0400) != 0 )
			{
				stateArray[13 + ++stateArray[13] + 1] = 4;
			}
		}

		stateArray[13 + ++stateArray[13] + 1] = 2;

		if( flags[115] > flags[oplayer_offset+1] )
		{
			stateArray[13 + ++stateArray[13] + 1] = 3;

			if( ( flags[ 2] & 0x0400) != 0 )
			{
				stateArray[13 + ++stateArray[13] + 1] = 4;
			}
		}

		if( ( stateArray[4363] & 0x1) != 0 )
		{
			stateArray[13 + ++stateArray[13] + 1] = 11;
		}

		if( ( flags[ 2] & 0x080000 ) != 0 )
		{
			stateArray[13 + ++stateArray[13] + 1] = 0;
		}

		runActions();

	}

	private void drawSprite( int c_offset, int index, int xpos, int ypos)
	{
	    int rval = 0;
	    int srcX;
	    int srcY;
	    int srcX2;
	    int srcY2;

	    // Pick the value shown for the first or the second side
	    if( c_offset == 0 )
	    {
	    	if( index == 0 )
	    	{
	    		rval = ballTable[ stateArray[4396] ];
	    	}
	    	else if( index == 1)
	    	{
	    		rval = stateArray[4391 + stateArray[4384]];
	    	}
	    	else if( index == 2)
	    	{
	    		rval = stateArray[4390];
	    	}
	    }
	    else if( index == 0 )
	    {
	    	rval = ballTable[ stateArray[4408] ];
	    }
	    else if( index == 1)
	    {
	    	rval = stateArray[4403 + stateArray[4384]];
	    }
	    else if( index == 2)
	    {
	    	rval = stateArray[4402];
	    }

	    // Digits are 10 by 16 cells on row y 90 of images[0], the cell x being the digit times 10;
	    // a single digit is centred on xpos.
	    if( rval < 10 ) // single digit
	    {
			if( rval == 0)
			{
				srcX=0;
			}
			else
			{
				srcX = 0 + (rval % 10)*10;
			}

		    xpos-= 5;

		    drawImageClipped(images[0], xpos, ypos, srcX, 90, 10, 16);
		    return;
	    }

	    // Two digits
	    xpos-=10;

	    // This value uses the two cells at x 100 and 110 instead of its digits.
	    if (rval == ballTable[5])
	    {
	    	srcX = 110;
	    	srcY = 90;

	    	srcX2 = 100;
			srcY2 = 90;
	    }
	    else
	    {
	    	// Ones digit
			srcX = 0 + (rval % 10)*10;
			srcY = 90;

	    	// Tens digit
	    	srcX2 = 0 + (rval / 10)*10;
	    	srcY2 = 90;

		    // This value uses the second digit row at y 106.
		    if (rval == ballTable[4])
		    {
		    	srcY+=16;
		    	srcY2+=16;
		    }
	    }

	    // After the shift by 10 the tens cell sits left of the ones cell, 20 pixels centred on the
	    // given x; a value of 15 takes cells from x 10 and 50.
	    drawImageClipped(images[0], xpos + 10, ypos, srcX, srcY,  10, 16);
	    drawImageClipped(images[0], xpos, ypos, srcX2, srcY2,  10, 16);

	}

	private void drawScoreBoard()
	{

		// current scroll position
		short y1 = defpos[624];

		int iheap1 = 0;

		int sum1 = 0;
		int sum2 = 0;

		// Only sets where the first side's count beats the second's add to sum1 and sum2.
		for( int ebxheap = 0; ebxheap < stateArray[4383]; ebxheap++ )
		{
			if( stateArray[4397 + ebxheap] > stateArray[4409 + ebxheap] )
			{
				sum1 += stateArray[4397 + ebxheap];
				sum2 += stateArray[4409 + ebxheap];
			}
		}

    	graphics.setColor( 0xFFF7 );
    	// Every y is offset by the scroll value y1, which handleTitleInput keeps between 0 and
    	// 176.
    	graphics.fillRect( 0, 0 - y1, 176, 22 );

		for( int edi = 0; edi < 6; edi++ )
		{

        	// Draw the blue stripes
        	graphics.setColor( 0xFF );
        	graphics.fillRect( 0, 22 + ( edi * 22 * 2) - y1, 176, 22 );

        	graphics.setColor( 0xB4F0 );
        	graphics.fillRect( 0, 44 + ( edi * 22 * 2) - y1, 176, 22 );

		}

    	// Draw the black bar
    	graphics.setColor(0);
    	// Drawn after the stripes so the row at y 22 ends up black rather than blue.
    	graphics.fillRect(0,22-y1,176,22);

    	Font largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        graphics.setFont(largeBoldFont);

		// Main header
    	drawOutlinedString(0xFFB4F0, textstrings[53], 88, 0 + 2 - y1, 17 );

    	if( stateArray[4390] > stateArray[4402] )
    	{
	    	drawOutlinedString(0xFFEA1B, textstrings[93], 88, 22 + 1 - y1, 17 );

	    	graphics.setFont(Font.getDefaultFont());

	    	drawOutlinedString(0x89EA1B, textstrings[50], 1, 44 + 1 - y1, 20 );
	    	drawOutlinedString(0x89EA1B, ( sum1 - sum2 ) + "", 175, 44 + 2 - y1, 24 );

			drawOutlinedString(0x89EA1B, textstrings[51], 1, 66 + 1 - y1, 20 );

			// Equals (4 - sets played) * 5: 2 sets give 10, 3 give 5, 4 give 0.
			int set1 = ( 2 - ( stateArray[4383] - 2 ) ) * 5;

			drawOutlinedString( 0x89EA1B, set1 + "", 175, 66 + 2 - y1, 24 );


			drawOutlinedString(0x89EA1B, textstrings[52], 1, 88 + 1- y1, 20 );
			drawOutlinedString(0x89EA1B, ( ( sum1 - sum2 ) + set1 ) + "", 175, 88  + 2 - y1, 24 );

			drawOutlinedString(0x89EA1B,  textstrings[64] + textstrings[5] + textstrings[53], 1, 88 + 44 + 1- y1, 20 );
			drawOutlinedString(0x89EA1B,  flags[22] + "", 175, 88 + 44 + 2 - y1, 24 );


			if( stateArray[4385] != 3)
			{
				drawOutlinedString(0x89EA1B, textstrings[76],  88, 176 + 1 - y1, 17 );
			}
			else
			{
				drawOutlinedString(0x89EA1B, textstrings[67],  88, 176 + 1 - y1, 17 );
			}

    	}
    	else
    	{
	    	drawOutlinedString(0xFFEA1B, textstrings[92], 88, 22 + 1 - y1, 17 );

	    	graphics.setFont(Font.getDefaultFont());

			drawOutlinedString(0x89EA1B, textstrings[53], 1, 66 + 1 - y1, 20 );
	    	drawOutlinedString(0x89EA1B, flags[19] + "", 175, 66 + 2 - y1, 24 );

			drawOutlinedString(0x89EA1B, textstrings[59], 103, 88 + 44 + 1 - y1, 20 );
			drawOutlinedString(0x89EA1B, textstrings[72], 103, 88 + 44 + 22 + 1 - y1, 20 );

			// Draw the cursor next to the selected line
			drawImageClipped(images[0], 93, 114 - y1 + ( defpos[ 625 ] * 22),  69, 76, 8, 11);
    	}
	}

	private void drawScrollArrows()
	{

		// Draw the left and right icons along the bottom edge
		if (cornerIcons[0] != 0)
		{
	        drawImageClipped(backgroundImage, 0, defpos[1] - 16, 0, cornerIcons[0] * 16, 32,  16);

		}

		if (cornerIcons[1] != 0)
		{
	        drawImageClipped(backgroundImage, defpos[0] - 32, defpos[1] - 16, 0, cornerIcons[1] * 16, 32, 16);

		}

	}




	private void drawBackground2()
	{

	    	int b1 = 49;

	    	// images[1] holds the full 176 by 220 screen with the cursor cell below it at y 220;
	    	// the cursor steps 11 pixels per item of stateArray[49] from y 147.
	    	drawImageClipped(images[1], 0, 0, 0, 0, 176, 220);

	    	// Draw cursor
	    	drawImageClipped(images[1],  58, 147 + ( stateArray[b1] * 11 ), 0, 220, 8, 11);

	}




	private static void drawMenuTitles()
	{
		for( int edi=1; edi <= 5;edi++)
        {
        	// Titles come from textstrings[12] to [16], 44 pixels apart from y 2.
        	drawOutlinedString(0x89EA1B, textstrings[ 11 + edi], 88, (edi-1)*22*2+2, 17 );
        }

	}

	private void drawSettingRows()
	{

		graphics.setColor(0x33BB00);

		// stateArray[9 + stateArray[8]] is the top of the screen stack; screens 3 and 21 each add
		// their own heading.
		if( stateArray[9 + stateArray[8]] == 3)
		{
			drawText( textstrings[78], 88, 2, 1);
		}

		if( stateArray[9 + stateArray[8]] == 21)
		{
			drawOutlinedString( 0x33BB00, textstrings[77], 88, 2, 17);
		}

    	graphics.setColor( 0xB4F0 );
    	graphics.fillRect( 75, 111 - flags[8], 16, 11 );

    	graphics.fillRect( 75, 111 - flags[8], 16, 11 );

    	graphics.setColor( 0xFF );

        graphics.fillRect( 2 ,  45 - flags[8], 172, 20 );
        graphics.fillRect( 2 ,  177 - flags[8], 172, 20 );
        graphics.fillRect( 75 ,  176 - flags[8], 16, 11 );

        // flags[8] scrolls all rows; each setting byte picks a string past a fixed base, and
        // stateArray[245] also picks a 16 pixel frame of images[6].
        drawOutlinedString( 0xDD7700, textstrings[ 86 + stateArray[244] ], 88, 45 - flags[8], 17 );
		drawOutlinedString( 0xDD7700, textstrings[ 89 + stateArray[245] ], 88, 90 - flags[8], 17 );
        drawImageClipped( images[6], 75, 111 - flags[8], stateArray[245] * 16, 0, 16, 20 );
		drawOutlinedString( 0xDD7700, textstrings[ 96 + stateArray[246] ], 88, 133 - flags[8], 17 );

		drawText("<",3,49-flags[8],0);
        drawText(">",173,49-flags[8],2);

		drawText("<",3,93-flags[8],0);
        drawText(">",173,93-flags[8],2);

		drawText("<",3,137-flags[8],0);
        drawText(">",173,137-flags[8],2);

	}


	private void drawOptionsRows()
	{
		int iheap = 23;
		int prevyheap = 0;

		int edi = 0;

		String displaytext = "";

		int b1 = 244;

		// Rows 1 to 3 show a text picked by the setting, rows 4 and 5 show the number itself
		for(int ebxheap = 1;ebxheap<6;ebxheap+=1)
		{
			// Rows are 44 pixels apart from y 23 (23, 67, 111, 155, 199); b1 runs from 245 to 249.
			iheap = 23 + (ebxheap-1)*44;
			b1 = 244 + ebxheap;

			switch( ebxheap )
			{
			case 0:
		    	edi = 17;
		    	break;

			case 1:
		    	edi = 17;
		    	break;

			case 2:
		    	edi = 20;
		    	break;

			case 3:
		    	edi = 25;
		    	break;

			case 4:
		    	edi = 0;
		    	displaytext = "" + stateArray[4376];
		    	break;

			case 5:
		    	edi = 0;
		    	displaytext = "" + stateArray[4377];
		    	break;

			default:
		    	edi = 0;
		    	break;
			}

			if( edi != 0 )
			{
		    	// The text index is the row base plus the setting byte, so base 20 with setting 2
		    	// gives textstrings[22].
		    	displaytext = textstrings[ edi + stateArray[ b1] ];
			}



        	graphics.setColor( 0xB4F0 );
        	graphics.fillRect( 2 ,  iheap - flags[8], 172, 20 );



            drawOutlinedString( 0xDD7700, displaytext , 88, iheap+1 - flags[8], 17 );

            drawText("<",3,iheap-flags[8] + 5,0);
            drawText(">",173,iheap-flags[8] + 5,2);

        }

	}

	// Draw the alternating 22 pixel stripes for the background
	static private void drawStripes()
	{
    	boolean alt1 = true;
    	int icounter = 0;
    	int prevy = 0;
    	int ebx;

        // edi is tested before it is recomputed, so stripes start at y 0 with colour 0xFF and the
        // last one drawn starts at y 220.
        for(int edi=22; edi < 220;icounter++)
        {
        	if( alt1 == true)
        	{
        		ebx = 0xFF;
        	}
        	else
        	{
        		ebx = 0xB4F0;
        	}
        	edi = icounter * 22;

        	graphics.setColor( ebx );
        	graphics.fillRect( 0, edi, 176, 22 );

        	alt1 = !alt1;
        }
	}

	// Draw help texts
	static private void drawHelpText()
	{


        drawOutlinedString(0x89EA1B, textstrings[ 77], 88,  1, 17 );

        drawOutlinedString(0x89EA1B, textstrings[ 82] + textstrings[85], 5,  23, 20 );
        drawOutlinedString(0x89EA1B, textstrings[ 83] + textstrings[85], 5,  23 + 44, 20 );

        drawOutlinedString(0x89EA1B, textstrings[ 95], 5,  23 + ( 44 * 2 ), 20 );


	}


	private void handleTitleInput()
	{
		// Bit 0x08 of flags[1] marks the first frame of a screen; clearing it makes the setup run
		// only once.
		if( ( flags[1] & 0x08) != 0)
		{
			flags[1] &= ~0x08;
			stateArray[5] = 7;
			defpos[624] = 0;
			requestScreen( 1, 4 );

			startPlayer( 6 );
		}

		// Scroll up
		if( ( flags[4] & 0x100e ) != 0 )
		{
			// Moves 2 pixels per frame and is held between 0 and 176.
			defpos[624]-=2;
			if(defpos[624]<0)
			{
				defpos[624]=0;
			}
		}

		// Scroll down
		if( ( flags[4] & 0x8380 ) != 0 )
		{
			defpos[624]+=2;
			if(defpos[624]>176)
			{
				defpos[624]=176;
			}
		}

		if( ( flags[4] & ( 0x200000 ) ) != 0)
		{
			flags[1] |= 0x8;
			stateArray[5] = 0;
			stateArray[4348] = 0;

	        stateArray[9 + stateArray[8]] = 12;
	        counter = 0;
	        requestScreen(0,0);



	        // Each step raises counter by 2 and serviceRepaints waits for that paint, so progress
	        // shows between releases.
	        counter+=2;
	        repaint();
	        serviceRepaints();


			stopPlayer(stateArray[4357]);
			releasePlayers(6, 1);

	        counter+=2;
	        repaint();
	        serviceRepaints();

			releaseImage(2);
	        counter+=2;
	        repaint();
	        serviceRepaints();

			releaseImage(5);
	        counter+=2;
	        repaint();
	        serviceRepaints();

			releaseImage(4);
	        counter+=2;
	        repaint();
	        serviceRepaints();


		}

		if( ( flags[4] & ( 0x400000 ) ) != 0)
		{
			// stateArray[4371] lies inside the 13 bytes saved from 4360, so the cleared marker is
			// written too; loadSaveGame treats nonzero as a saved game.
			stateArray[4371] = 0;
			saveToStore( resid[1], stateArray, 4360, 13 );
			stateArray[9 + stateArray[8]] = 1;
		}
	}


	private void initGame()
	{

		if( ( flags[1] & 0x08) != 0)
		{
			flags[1] &= ~0x08;

			// counter only moves the loading progress value along.
			counter++;
			counter++;
			counter++;
			counter++;

			releaseImage(1);
			counter++;

			releaseImage(6);
			counter++;

			// The stored choice is passed less one as the image index.
			loadImage(2,stateArray[4375] - 1);
		    counter++;

			loadImage(4,stateArray[4372] - 1);
		    counter++;
		    loadImage(5,stateArray[4373] - 1);
		    counter++;
		}


    	// -1 empties the screen stack kept from stateArray[9]; the two pushes below leave 15 at
    	// [9] and 14 on top at [10].
    	stateArray[8] = -1;

		byte[] data;
	    data = readResource("sin.dat");
	    readArrays( data, 1, 0, 8, 516 );
	    counter++;

    	showExhibition();

	    stateArray[4383] = 0;
	    stateArray[4384] = 0;
	    stateArray[4386] = 0;
	    stateArray[4387] = 0;
	    stateArray[4389] = 0;
	    stateArray[4390] = 0;
	    stateArray[4391] = 0;
	    stateArray[4392] = 0;
	    stateArray[4393] = 0;
	    stateArray[4394] = 0;
	    stateArray[4395] = 0;
	    stateArray[4396] = 0;
	    stateArray[4402] = 0;
	    stateArray[4403] = 0;
	    stateArray[4404] = 0;
	    stateArray[4405] = 0;
	    stateArray[4406] = 0;
	    stateArray[4407] = 0;
	    stateArray[4408] = 0;
	    stateArray[4414] = 0;

	    flags[17] = 0;

	    // flags[21] starts with bits 0x01 and 0x8.
	    flags[21] = 1;

	    flags[21] |= 0x8;

	    flags[27] = 0;

	    flags[28] = 0;
	    flags[29] = 0;
	    flags[30] = 0;
	    flags[31] = 0;
	    flags[32] = 0;
	    flags[33] = 0;
	    flags[34] = 0;
	    flags[35] = 0;
	    flags[36] = 0;
	    flags[37] = 0;
	    flags[38] = 0;
	    flags[39] = 0;
	    flags[40] = 0;
	    flags[41] = 0;
	    flags[42] = 0;


		resetRound();

	    buildCourtImage();

	    flags[1] |= 8;
	    stateArray[9 + ++stateArray[8]] = 15;
	    stateArray[9 + ++stateArray[8]] = 14;

	    saveToStore( resid[1], stateArray, 4360, 13 );

	    saveToStore( resid[4], stateArray, 4372, 6 );


	}


	private void handleMenuInput()
	{

		if( ( flags[1] & 0x08) != 0)
		{
			flags[1] &= ~0x08;

			stateArray[5] = 10;

			stateArray[49] = 0;
			stateArray[50] = 2;

	        requestScreen(0, 5);
		}



    	if( ( flags[4] & 0x100e ) != 0 )
    	{
    		// The cursor stateArray[49] stays within 0 and stateArray[50] - 1; the byte casts are
    		// needed since the arithmetic yields an int.
    		if( stateArray[49] != 0 )
    			stateArray[49] = (byte) (stateArray[49] - 1);

    	}

    	if( ( flags[4] & 0x8380 ) != 0 )
    	{
    		if( stateArray[49] != ( stateArray[50] - 1) )
    			stateArray[49] = (byte) (stateArray[49] + 1);
    	}

		if( ( flags[4] & 0x10020 ) != 0 )
		{
			stateArray[5] = 15;

			// Item 0 saves and returns to screen 1; item 1 frees the images, clears the save
			// marker and goes back to screen 12.
			switch( stateArray[49] )
			{
			case 0:
				if((flags[1] & 0x0800) != 0)
				{
					resetPoint();
				}

				saveGame();
		    	saveScores();

				stateArray[9 + stateArray[8]] = 1;

				break;

			case 1:

				releaseImage(2);
				releaseImage(5);
				releaseImage(4);
				releaseImage(3);

				counter=0;

				stateArray[4371] = 0;
				saveToStore( resid[1], stateArray, 4360, 13 );

				flags[1] &= ~0x0800;

				requestScreen(0,0);

				flags[1] |= 8;
				stateArray[5] = 0;
				stateArray[4348] = 0;

		        stateArray[9 + stateArray[8]] = 12;

				break;

			default:
				break;
			}


		}


		if( ( flags[4] & ( 0x400000 ) ) != 0)
		{

			if((flags[1] & 0x0800) != 0)
			{
				stateArray[5] = 6;
				flags[17] = 0;
				// Bit 0x80000 in flags[2] makes buildMenuItems skip the court.
				flags[2] |= 0x80000;
				stateArray[9 + stateArray[8]] = 15;

				requestScreen(6, 7);
			}
			else
			{
				flags[2] |= 0x80000;
				stateArray[5] = 5;
				flags[1] |= 8;
				stateArray[9 + stateArray[8]] = 14;
			}

		}
	}

	private void handleGameInput()
	{

		if( ( flags[1] & 0x08) != 0)
		{
			flags[1] &= ~0x08;

			stateArray[5] = 9;

	        requestScreen(4,5);
		}


		if( ( flags[4] & ( 0x400000 ) ) != 0)
		{

			flags[2] |= 0x80000;
			if((flags[1] & 0x0800) != 0)
			{
				stateArray[5] = 6;
				stateArray[9 + stateArray[8]] = 15;

				requestScreen(6, 7);
			}
			else
			{
				if ((flags[1] & 0x1000) != 0)
				{

					flags[1] |= 8;
					stateArray[5] = 6;
					stateArray[9 + stateArray[8]] = 15;

					requestScreen(6, 7);
				}
				else
				{
					stateArray[5] = 5;
					flags[1] |= 8;
					stateArray[9 + stateArray[8]] = 14;
				}
			}
		}

		if( ( flags[4] & ( 0x200000 ) ) != 0)
		{
			if((flags[1] & 0x0800) != 0)
			{
				resetPoint();
			}

			// With screen 14 on top nothing is saved.
			if( stateArray[9 + stateArray[8]] != 14)
			{
				saveGame();
				saveScores();
			}

			stateArray[9 + stateArray[8]] = 1;
		}
	}


	private void handlePause()
	{
		if( ( flags[1] & 0x08) != 0)
		{
			loadSoftkeyImage();

	    	stateArray[5] = 0;
	    	stateArray[4348] = 0;

	    	// 0x80007 sets bits 0 to 2 and 0x80000 of flags[2].
	    	flags[2] |= 0x80007;
	        requestScreen(0,0);

			stateArray[9 + stateArray[8]] = 11;


	        startThread();

		}


	}

	private void loadSaveGame()
	{
		byte[] data;

		// Bit 0x08 is held clear while the messages and the first image load, then set again for
		// the screen that follows.
		flags[1] &= ~0x08;

    	loadMessages();
	    counter++;
    	loadImage(0, 0);
	    counter++;

		flags[1] |= 0x08;

	    data = loadRecordBytes( resid[1], 13 );
	    counter++;

	    // In fallback mode nothing more is read from the store; the two-item screen 21 is put on
	    // top instead.
	    if( fallbackMode )
	    {
		    loadImage(6, 0);
		    counter++;

		    stateArray[49] = 0;
			stateArray[50] = 2;
			stateArray[5] = 0;

			flags[1] |= 0x8;
			stateArray[9 + stateArray[8]] = 21;
	    	return;
	    }
	    else
	    {
			loadSoftkeyImage();
	    }

	    // Each record is read back with the length it is saved with: 13 bytes to 4360, 6 to 4372.
	    readArrays(data, 0, 0, 4360, 13);

	    data = loadRecordBytes( resid[4], 6 );
	    readArrays( data, 0, 0, 4372, 6 );

    	data = loadRecordBytes( resid[2], 12 );
	    readArrays( data, 3, 0, 18, 12 );
	    counter++;

	    data = loadRecordBytes( resid[0], 247 );
	    stateArray[26] = data[21];

		// If we have a game save then load it
	    if(stateArray[4371] != 0)
	    {
	    	// The save marker also becomes the mode in stateArray[4379], which drawMainMenu
	    	// compares with 1 and 2.
	    	stateArray[4379] = stateArray[4371];

			data = loadRecordBytes( resid[3], 108 );


	        readArrays( data, 3, 32, 21, 76 );


	        stateArray[5] = 0;

	        readArrays( data, 0, 1, 4383, 31 );

	        stateArray[5] = 0;

			stateArray[5] = 0;
			requestScreen(0,0);

	        counter++;
			counter++;
			counter++;
			counter++;
			counter++;
			counter++;
			loadImage(2,stateArray[4375] - 1);
		    counter++;

		    loadImage(4,stateArray[4372] - 1);
		    counter++;
		    loadImage(5,stateArray[4373] - 1);
		    counter++;

	    	stateArray[8] = -1;

	    	data = readResource("sin.dat");

		    readArrays( data, 1, 0, 8, 516 );

		    showExhibition();

		    flags[21] = 1;
		    // Picks bit 0x8 or 0x10 by stateArray[4386], where initGame always sets 0x8.
		    if( stateArray[4386] == 0 )
		    {
		    	flags[21] |= 0x8;
		    }
		    else
		    {
		    	flags[21] |= 0x10;
		    }
		    counter++;

			resetRound();
			counter++;

	    	buildCourtImage();
	    	counter++;

		    stateArray[9 + ++stateArray[8]] = 15;
		    stateArray[9 + ++stateArray[8]] = 14;

		    flags[1] |= 8;

	    }
	    else
	    {
	    	// With no saved game, screen 12 replaces the top of the stack.
	    	stateArray[9 + stateArray[8]] = 12;
	    }

    	byte record[] = loadRecordBytes( resid[0], 247 );
	    stateArray[26] = record[21];

	}

}
