import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class TennisCanvas extends Canvas implements Runnable, PlayerListener {
    // Eight values per frame: sprite x, y, width, height, then shadow x, y, width, height
    private static final int[] spriteFrames;
    // Source offset pairs for the ball trail frames
    private static final int[] frameOffsets;
    private static final short[] shortConstants;
    private static byte blink;
    private static final int[] valueTable;
    private static final int[] rangeTable;
    private static final int[] stepTable;
    private static boolean loaded;
    private boolean running;
    private static boolean active;
    private Thread gameLoop;
    private static Font menuFont;
    private static Graphics graphics;
    private static String[][] texts;
    private static Image[] images;
    private static Image bufferImage;
    private int counter = 0;
    private static Tennis midlet;
    private static Player[] audio;
    private static int mode;
    private static Random random;
    private static int[] intTable;
    private static final String[] emitTypes = {"audio/x-wav", "audio/midi", "audio/mpeg", "appliaction/x-smaf"};
    private static final short[] soundFlags = {1, 1, 1, 1, 1, 1, 1, 1};
    private static String[] strings;
    private Thread actionThread = null;
    /**
     * appState[5] selects the screen, appState[13] is the top index of the sprite queue that
     * starts at appState[14], and appState[9 + appState[8]] is the current sub-state.
     */
    private static byte[] appState;
    private static short[] spriteX;
    private static int[] runtimeData;
    private static long[] memVals;

    private void drawScreen() {
        switch (appState[5]) {
            case 0:
                graphics.setColor(16777062);
                graphics.fillRect(0, 0, 176, 220);
                // This toggles every time the screen is drawn, so the message colour alternates
                // frame by frame.
                blink ^= 1;
                if (strings[appState[4]] != null) {
                    // An anchor of 17 is Graphics.HCENTER | TOP. Elsewhere, 20 is TOP | LEFT and
                    // 36 is BOTTOM | LEFT.
                    drawText(blink == 0 ? 10040064 : 3381504, strings[appState[4]], 88, 60, 17);
                }
                drawTitleFooter();
                return;
            case 2:
                return;
            case 3:
                // Bit 0 of runtimeData[2] enables the background, the markers and the overlay
                // together. Bits 1 and 2 enable only the markers or only the overlay.
                if ((runtimeData[2] & 1) != 0) {
                    drawGameBackground();
                    if (appState[9 + appState[8]] != 3 && appState[9 + appState[8]] != 21) {
                        if (appState[9 + appState[8]] == 4) {
                            drawServeHud();
                        }
                    } else {
                        drawRallyHud();
                    }
                }
                if ((runtimeData[2] & 3) != 0 && appState[50] != 0) {
                    drawMarker(runtimeData[13], 46320);
                    drawMarker(runtimeData[10], 16776960);
                }
                if ((runtimeData[2] & 5) != 0) {
                    if (appState[9 + appState[8]] != 3 && appState[9 + appState[8]] != 21) {
                        if (appState[9 + appState[8]] == 4) {
                            drawServeOverlay();
                        }
                        return;
                    }
                    drawRallyOverlay();
                }
                break;
            case 4:
                drawMenuScreen();
                return;
            case 5:
                drawOptionScreen();
                return;
            case 6:
                drawHelpScreen();
                return;
            case 7:
                drawMatchResult();
                return;
            case 8:
                drawRecordScreen();
                return;
            case 9:
                drawScoreBoard(false);
                return;
            case 10:
                drawScoreBoard(true);
                return;
            case 12:
                drawEndingScreen();
                break;
            default:
                break;
        }
    }

    // Copies the court image back over the areas covered by players and ball
    private void restoreBackground() {
        int firstBase;
        int secondBase;
        // The two player blocks at 533 and 562 swap roles with appState[4389], the same way
        // drawNearPlayer and drawFarPlayer choose them.
        if (appState[4389] == 0) {
            firstBase = 533;
            secondBase = 562;
        } else {
            firstBase = 562;
            secondBase = 533;
        }
        int clipX = 0;
        int clipY = 0;
        int clipSrcX = 0;
        int clipSrcY = 0;
        int clipWidth = 0;
        // This bit selects the 19x13 edge-indicator patch at row 207 (220 - 13) instead of the
        // 22x24 player patch. These match what drawNearPlayer draws when it sets 0x20000 in
        // runtimeData[2].
        if ((runtimeData[3] & 0x20000) != 0) {
            // appState[4358] must be at least 1, because it picks a two-short slot per step
            // starting at base + 2.
            int destX = spriteX[firstBase + 2 + (appState[4358] - 1) * 2] + spriteX[firstBase + 6] + spriteX[616] + 1;
            int srcX = spriteX[613] + spriteX[firstBase + 2 + (appState[4358] - 1) * 2] + spriteX[firstBase + 6] + spriteX[616] + 1;
            int width = 19;
            // Left-edge clipping: the source moves right by the amount the destination is off
            // screen, and the width shrinks to match. For example, destX -5 with width 22 gives
            // srcX + 5, width 17 and destX 0. Widths never go below 0. Only x is clipped.
            if (destX < 0) {
                srcX += -destX;
                width = 19 + destX;
                destX = 0;
                if (width < 0) {
                    width = 0;
                }
            }
            // The source is offset by spriteX[613]/spriteX[615] from the destination, so the patch
            // copied is the court pixels behind that screen spot.
            drawRegion(images[3], destX, 207, srcX, spriteX[615] + 220 - 13, width, 13);
        } else {
            int destX = spriteX[firstBase + 2 + (appState[4358] - 1) * 2] + spriteX[firstBase + 6] + spriteX[616];
            int srcX = spriteX[613] + spriteX[firstBase + 2 + (appState[4358] - 1) * 2] + spriteX[firstBase + 6] + spriteX[616];
            int width = 22;
            if (destX < 0) {
                srcX += -destX;
                width = 22 + destX;
                destX = 0;
                if (width < 0) {
                    width = 0;
                }
            }
            drawRegion(images[3], destX, -spriteX[firstBase + 3 + (appState[4358] - 1) * 2] + spriteX[firstBase + 7] + spriteX[617], srcX,
                    spriteX[615] - spriteX[firstBase + 3 + (appState[4358] - 1) * 2] + spriteX[firstBase + 7] + spriteX[617], width, 24);
        }
        if ((runtimeData[3] & 0x40000) != 0) {
            int destX = spriteX[secondBase + 2 + (appState[4358] - 1) * 2] + spriteX[secondBase + 6] + spriteX[616] + 1;
            int srcX = spriteX[613] + spriteX[secondBase + 2 + (appState[4358] - 1) * 2] + spriteX[secondBase + 6] + spriteX[616] + 1;
            int width = 19;
            if (destX < 0) {
                srcX += -destX;
                width = 19 + destX;
                destX = 0;
                if (width < 0) {
                    width = 0;
                }
            }
            drawRegion(images[3], destX, 0, srcX, spriteX[615], width, 13);
        } else {
            int destX = spriteX[secondBase + 2 + (appState[4358] - 1) * 2] + spriteX[secondBase + 6] + spriteX[616];
            int srcX = spriteX[613] + spriteX[secondBase + 2 + (appState[4358] - 1) * 2] + spriteX[secondBase + 6] + spriteX[616];
            int width = 22;
            if (destX < 0) {
                srcX += -destX;
                width = 22 + destX;
                destX = 0;
                if (width < 0) {
                    width = 0;
                }
            }
            drawRegion(images[3], destX, -spriteX[secondBase + 3 + (appState[4358] - 1) * 2] + spriteX[secondBase + 7] + spriteX[617], srcX,
                    spriteX[615] - spriteX[secondBase + 3 + (appState[4358] - 1) * 2] + spriteX[secondBase + 7] + spriteX[617], width, 24);
        }
        int destX = spriteX[595 + (appState[4358] - 1) * 3] - 3 + spriteX[616];
        int srcX = spriteX[613] + spriteX[595 + (appState[4358] - 1) * 3] - 3 + spriteX[616];
        int width = 6;
        if (destX < 0) {
            srcX += -destX;
            width = 6 + destX;
            destX = 0;
            if (width < 0) {
                width = 0;
            }
        }
        drawRegion(images[3], destX, -spriteX[596 + (appState[4358] - 1) * 3] - 3 - 1 + spriteX[617], srcX,
                spriteX[615] - spriteX[596 + (appState[4358] - 1) * 3] - 3 - 1 + spriteX[617], width, 6);
        for (int trail = 0; trail < 5; trail++) {
            int trailX = spriteX[595 + trail * 3 + (appState[4358] - 1) * 3] - 3 + spriteX[616];
            int trailSrcX = spriteX[613] + spriteX[595 + trail * 3 + (appState[4358] - 1) * 3] - 3 + spriteX[616];
            int trailY = -spriteX[596 + trail * 3 + (appState[4358] - 1) * 3] - 6 - spriteX[597 + trail * 3 + (appState[4358] - 1) * 3] + spriteX[617];
            int trailSrcY = spriteX[615] - spriteX[596 + trail * 3 + (appState[4358] - 1) * 3] - 6 + spriteX[617] - spriteX[597 + trail * 3 + (appState[4358] - 1) * 3];
            int trailWidth = 6;
            if (trailX < 0) {
                trailSrcX += -trailX;
                trailWidth = 6 + trailX;
                trailX = 0;
                if (trailWidth < 0) {
                    trailWidth = 0;
                }
            }
            // A negative source row is clamped to 0, and the destination moves down by the same
            // amount. The height stays 6.
            if (trailSrcY < 0) {
                trailY -= trailSrcY;
                trailSrcY = 0;
            }
            drawRegion(images[3], trailX, trailY, trailSrcX, trailSrcY, trailWidth, 6);
        }
        if ((runtimeData[3] & 0x400) != 0) {
            int markX = spriteX[595 + (appState[4358] - 1) * 3] + spriteX[616] - 7;
            int markSrcX = spriteX[613] + spriteX[595 + (appState[4358] - 1) * 3] + spriteX[616] - 7;
            int markWidth = 15;
            if (markX < 0) {
                markSrcX += -markX;
                markWidth = 15 + markX;
                markX = 0;
                if (markWidth < 0) {
                    markWidth = 0;
                }
            }
            drawRegion(images[3], markX, -spriteX[596 + (appState[4358] - 1) * 3] + spriteX[617] - 4 - spriteX[597 + (appState[4358] - 1) * 3] - 1, markSrcX,
                    spriteX[615] - spriteX[596 + (appState[4358] - 1) * 3] + spriteX[617] - 4 - spriteX[597 + (appState[4358] - 1) * 3] - 1, markWidth, 9);
        }
        if ((runtimeData[3] & 0x200) != 0 || (runtimeData[3] & 0x100) != 0) {
            int markX = spriteX[595 + (appState[4358] - 1) * 3] + spriteX[616] - 6;
            int markSrcX = spriteX[613] + spriteX[595 + (appState[4358] - 1) * 3] + spriteX[616] - 6;
            int markWidth = 12;
            if (markX < 0) {
                markSrcX += -markX;
                markWidth = 12 + markX;
                markX = 0;
                if (markWidth < 0) {
                    markWidth = 0;
                }
            }
            drawRegion(images[3], markX, -spriteX[596 + (appState[4358] - 1) * 3] + spriteX[617] - 8 - spriteX[597 + (appState[4358] - 1) * 3] - 1, markSrcX,
                    spriteX[615] - spriteX[596 + (appState[4358] - 1) * 3] + spriteX[617] - 8 - spriteX[597 + (appState[4358] - 1) * 3] - 1, markWidth, 13);
        }
        if ((runtimeData[3] & 0x10000) != 0) {
            int baseX = 0;
            int baseY = 0;
            int offsetX;
            int offsetY;
            // appState[4386] and appState[4387] choose one of four corners: x offset ±54, y offset
            // 72 or -79.
            if (appState[4386] == 0) {
                if (appState[4387] == 0) {
                    offsetX = -54;
                    offsetY = 72;
                } else {
                    offsetX = 54;
                    offsetY = 72;
                }
            } else if (appState[4387] == 0) {
                offsetX = 54;
                offsetY = -79;
            } else {
                offsetX = -54;
                offsetY = -79;
            }
            drawRegion(images[3], 75 + offsetX - 10, 90 + offsetY, spriteX[613] + 75 + offsetX - 10, spriteX[615] + 90 + offsetY, 50, 27);
        }
    }

    // Draws queued sprites until the queue index drops below zero
    private void drawSprites() {
        // Each draw method reached through drawSprite decrements appState[13], and that is what
        // ends this loop. A queue entry whose handler leaves the index unchanged would be drawn
        // again forever.
        do {
            drawSprite();
        } while (appState[13] >= 0);
    }

    private void drawMatchResult() {
        int line = 0;
        int column = 0;
        short scroll = spriteX[624];
        graphics.setColor(65527);
        graphics.fillRect(0, 0 - scroll, 176, 22);
        // Alternating 22-pixel stripes. Every y here is shifted up by the scroll value in
        // spriteX[624].
        for (int stripe = 0; stripe < 10; stripe++) {
            graphics.setColor(255);
            graphics.fillRect(0, 22 + stripe * 22 * 2 - scroll, 176, 22);
            graphics.setColor(46320);
            graphics.fillRect(0, 44 + stripe * 22 * 2 - scroll, 176, 22);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 154 - scroll, 176, 22);
        graphics.setFont(Font.getFont(0, 1, 16));
        graphics.setColor(16771611);
        // On a tie between appState[4390] and appState[4402], strings[92] is shown.
        if (appState[4390] > appState[4402]) {
            drawText(16771611, strings[93], 88, 154 - scroll + 1, 17);
        } else {
            drawText(16771611, strings[92], 88, 154 - scroll + 1, 17);
        }
        drawText(16758000, strings[53], 88, 2 - scroll, 17);
        graphics.setFont(Font.getDefaultFont());
        graphics.setColor(16771611);
        drawText(16771611, new StringBuffer().append(strings[48]).append(" - ").append(strings[49]).toString(), 100, 22 - scroll + 1, 17);
        // One row per set, up to appState[4384]. The two sides' set scores come from appState[4391
        // + set] and appState[4403 + set].
        for (int set = 0; set < appState[4384]; set++) {
            drawText(16771611, new StringBuffer().append(strings[52]).append(set + 1).toString(), 0, 44 + set * 22 - scroll + 1, 20);
            drawText(16771611, new StringBuffer().append(appState[4391 + set]).append("  -  ").append(appState[4403 + set]).toString(), 100,
                    44 + set * 22 - scroll + 1, 17);
        }
        drawGlyphs("f", 132, 155 - scroll, 1);
        drawText(16771611, strings[60], 2, 176 - scroll + 1, 20);
        drawText(16771611, strings[61], 2, 198 - scroll + 1, 20);
        drawText(16771611, new StringBuffer().append(strings[38]).append(strings[5]).append(strings[37]).append(strings[62]).toString(), 2,
                220 - scroll + 1, 20);
        drawText(16771611, new StringBuffer().append(strings[41]).append(strings[5]).append(strings[44]).toString(), 2, 242 - scroll + 1, 20);
        drawText(16771611, new StringBuffer().append(strings[42]).append(strings[5]).append(strings[44]).append(strings[62]).toString(), 2,
                264 - scroll + 1, 20);
        drawText(16771611, new StringBuffer().append(strings[43]).append(strings[5]).append(strings[44]).toString(), 2, 286 - scroll + 1, 20);
        drawText(16771611, strings[45], 2, 308 - scroll + 1, 20);
        // Ratio in tenths of a percent, shown with one decimal place
        int rate = runtimeData[28] * 1000 / runtimeData[27];
        drawGlyphs(new StringBuffer().append(rate / 10).append(".").append(rate % 10).toString(), 174, 198 - scroll + 8, 2);
        drawGlyphs(new StringBuffer().append("").append(runtimeData[29]).toString(), 174, 220 - scroll + 8, 2);
        drawGlyphs(new StringBuffer().append("").append(runtimeData[30]).toString(), 174, 242 - scroll + 8, 2);
        drawGlyphs(new StringBuffer().append("").append(runtimeData[31]).toString(), 174, 264 - scroll + 8, 2);
        drawGlyphs(new StringBuffer().append("").append(runtimeData[32]).toString(), 174, 286 - scroll + 8, 2);
        drawGlyphs(new StringBuffer().append("").append(runtimeData[34]).toString(), 174, 308 - scroll + 8, 2);
    }

    private void drawSprite() {
        // The queue is read from appState[14 + appState[13]] downward, so the entry with the
        // highest index is drawn first and ends up furthest back.
        switch (appState[14 + appState[13]]) {
            case 0:
                drawCourt();
                return;
            case 1:
                drawNearPlayer();
                return;
            case 2:
                drawFarPlayer();
                return;
            case 3:
                drawBall();
                return;
            case 4:
                drawBallMarker();
                return;
            case 7:
                drawPlayerNetFront();
                return;
            case 8:
                drawNetFront();
                return;
            case 9:
                drawShadow();
                return;
            case 10:
                drawEffect();
                break;
            case 11:
                drawNetPost();
                return;
            default:
                break;
        }
    }

    private void drawBall() {
        // -1 means no ball this frame. The queue index is still decremented below, so the queue
        // keeps advancing.
        if (appState[4441] != -1) {
            // When runtimeData[115] - runtimeData[118] is negative, the trail goes behind the
            // ball. When it is positive, the trail goes in front. When the two are equal, no trail
            // is drawn.
            if (runtimeData[115] - runtimeData[118] < 0) {
                drawBallTrail(false);
            }
            int frame = appState[4441] * 8;
            // The shadow rectangle (frame + 4..7) is drawn first and centred on the ground point.
            // The ball (frame + 0..3) is then raised by spriteX[594] above it.
            drawRegion(images[0], spriteX[592] + spriteX[616] - spriteFrames[frame + 6] / 2, -spriteX[593] + spriteX[617] - spriteFrames[frame + 7] / 2 - 1, spriteFrames[frame + 4], spriteFrames[frame + 5],
                    spriteFrames[frame + 6], spriteFrames[frame + 7]);
            // Bit 0x200 puts the flash under the ball, and bit 0x100 puts it over the ball.
            if ((runtimeData[2] & 0x200) != 0) {
                drawBallFlash();
            }
            drawRegion(images[0], spriteX[592] + spriteX[616] - spriteFrames[frame + 2] / 2, -spriteX[593] + spriteX[617] - spriteFrames[frame + 3] - spriteX[594], spriteFrames[frame + 0], spriteFrames[frame + 1],
                    spriteFrames[frame + 2], spriteFrames[frame + 3]);
            if ((runtimeData[2] & 0x100) != 0) {
                drawBallFlash();
            }
            if (runtimeData[115] - runtimeData[118] > 0) {
                drawBallTrail(true);
            } else if ((runtimeData[2] & 0x1000) != 0) {
                drawNetOverBall();
            }
        }
        appState[13]--;
    }

    private void drawBallMarker() {
        drawRegion(images[0], spriteX[592] + spriteX[616] - 7, -spriteX[593] + spriteX[617] - 1 - 4 - spriteX[594], 105, 120, 15, 9);
        appState[13]--;
    }

    private void drawBallFlash() {
        drawRegion(images[0], spriteX[592] + spriteX[616] - 6, -spriteX[593] + spriteX[617] - 1 - 8 - spriteX[594], 108, 107, 12, 13);
    }

    private void drawNetOverBall() {
        int destX = spriteX[592] + spriteX[616] - 3;
        int srcX = 77 + spriteX[592] - 3;
        int width = 6;
        // Clipping on the source side: a negative srcX moves the destination right by the same
        // amount and shrinks the width.
        if (srcX < 0) {
            destX -= srcX;
            width = 6 + srcX;
            srcX = 0;
            if (width < 0) {
                width = 0;
            }
        }
        drawRegion(images[2], destX, -9 + spriteX[617], srcX, 220, width, 10);
    }

    private void drawNetFront() {
        int x0 = 0;
        int destY = 0;
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int height = 0;
        int y2 = 0;
        int destX;
        int srcBaseY;
        int srcX;
        // appState[4388] picks which half of images[2] holds the net (source row base 46 or 0) and
        // how the source x is derived.
        if (appState[4388] == 0) {
            destX = spriteX[592] + spriteX[616] - 7;
            srcBaseY = 46;
            srcX = 216 + spriteX[592] + 96 - 7;
        } else {
            destX = spriteX[592] + spriteX[616] - 7;
            srcBaseY = 0;
            // In this branch the source x never goes below 216. The destination shifts right by
            // whatever was cut off.
            if ((srcX = 216 + (spriteX[592] - 77 - 7)) < 216) {
                destX += 216 - srcX;
                srcX = 216;
            }
        }
        int ballTop = spriteX[593] + spriteX[594];
        // Outside ball heights 0..40 the height stays 0.
        if (0 <= spriteX[593] && spriteX[593] <= 40) {
            if (ballTop >= 32) {
                destY = -40 + spriteX[617] + 3;
                height = 40 - spriteX[593] + 1;
            } else {
                destY = -ballTop + spriteX[617] - 6;
                height = spriteX[594] + 6 + 4;
            }
        }
        // Deriving the source row from destY keeps net and screen aligned. For example, destY =
        // spriteX[617] - 37 reads from srcBaseY itself.
        int srcY = srcBaseY + 37 + (destY - spriteX[617]);
        drawRegion(images[2], destX, destY, srcX, srcY, 15, height);
        appState[13]--;
    }

    // Draws the ball trail frames, back to front or front to back
    private void drawBallTrail(boolean inFront) {
        int start = 0;
        int end = 4;
        int step = 1;
        // Behind the ball the frames are drawn 3 down to 0. In front they are drawn 0 up to 3.
        // Either way only four entries are read.
        if (!inFront) {
            start = 3;
            end = -1;
            step = -1;
        } else if ((runtimeData[2] & 0x1000) != 0) {
            drawNetOverBall();
        }
        for (int index = start; index != end; index += step) {
            // Entries of -1 and -2 are skipped. Any other value is a sprite frame index, 8 ints
            // per frame.
            if (appState[4443 + index] != -1 && appState[4443 + index] != -2) {
                int frame = appState[4443 + index] * 8;
                // appState[4442] picks a source offset pair from frameOffsets, which is added to
                // the frame's source position.
                drawRegion(images[0], spriteX[595 + index * 3] + spriteX[616] - spriteFrames[frame + 2] / 2,
                        -spriteX[596 + index * 3] + spriteX[617] - spriteFrames[frame + 3] - spriteX[597 + index * 3], spriteFrames[frame + 0] + frameOffsets[appState[4442] * 2],
                        spriteFrames[frame + 1] + frameOffsets[appState[4442] * 2 + 1], spriteFrames[frame + 2], spriteFrames[frame + 3]);
            }
        }
    }

    private void drawNearPlayer() {
        int base;
        int stateBase;
        if (appState[4389] == 0) {
            base = 533;
            stateBase = 4415;
        } else {
            base = 562;
            stateBase = 4427;
        }
        int destX = spriteX[base + 0] + spriteX[base + 6] + spriteX[616];
        int destY = -spriteX[base + 1] + spriteX[base + 7] + spriteX[617];
        // A frame code holds the sheet row in the high byte and the column in the low byte. For
        // example, 0x0203 gives row 2, column 3, which is source (66, 48) in 22x24 cells.
        int row = (spriteX[base + 8 + appState[stateBase + 5]] & 0xff00) >> 8;
        int column = spriteX[base + 8 + appState[stateBase + 5]] & 0xff;
        // At 217 or below, the player is treated as off the bottom of the 220-pixel screen.
        if (destY >= 217) {
            // Player below the screen: show the edge indicator instead
            drawRegion(images[0], destX + 1, 207, 45, 116, 19, 13);
            runtimeData[2] |= 0x20000;
        } else {
            // The far player uses image 4 + (appState[4389] ^ 1), so the two players always draw
            // from different sheets.
            drawRegion(images[4 + appState[4389]], destX, destY, column * 22, row * 24, 22, 24);
            runtimeData[2] &= ~0x20000;
        }
        appState[13]--;
    }

    private void drawFarPlayerNet() {
        int base;
        if (appState[4389] == 1) {
            base = 533;
        } else {
            base = 562;
        }
        int destX = spriteX[base + 0] + spriteX[base + 6] + spriteX[616];
        int srcX = 77 + spriteX[base + 0] + spriteX[base + 6];
        int width = 22;
        if (srcX < 0) {
            destX -= srcX;
            width = 22 + srcX;
            srcX = 0;
            if (width < 0) {
                width = 0;
            }
        }
        // The height is 13 - spriteX[base + 1], with the bottom aligned to the player's bottom
        // edge. For example, spriteX[base + 1] = 5 draws 8 rows starting 16 rows below the player
        // top.
        drawRegion(images[2], destX, -spriteX[base + 1] + spriteX[base + 7] + spriteX[617] + 24 - (13 - spriteX[base + 1]), srcX, 220, width, 13 - spriteX[base + 1]);
    }

    private void drawFarPlayer() {
        int base;
        int stateBase;
        if (appState[4389] == 1) {
            base = 533;
            stateBase = 4415;
        } else {
            base = 562;
            stateBase = 4427;
        }
        int destX = spriteX[base + 0] + spriteX[base + 6] + spriteX[616];
        int destY = -spriteX[base + 1] + spriteX[base + 7] + spriteX[617];
        int row = (spriteX[base + 8 + appState[stateBase + 5]] & 0xff00) >> 8;
        int column = spriteX[base + 8 + appState[stateBase + 5]] & 0xff;
        // At -24 or above, the 24-pixel-tall sprite is entirely above the screen.
        if (destY <= -24) {
            // Player above the screen: show the edge indicator instead
            drawRegion(images[0], destX + 1, 0, 13, 116, 19, 13);
            runtimeData[2] |= 0x40000;
        } else {
            drawRegion(images[4 + (appState[4389] ^ 1)], destX, destY, column * 22, row * 24, 22, 24);
            runtimeData[2] &= ~0x40000;
        }
        if ((runtimeData[2] & 0x800) != 0) {
            drawFarPlayerNet();
        }
        appState[13]--;
    }

    private void drawPlayerNetFront() {
        int base;
        if (appState[4389] == 1) {
            base = 533;
        } else {
            base = 562;
        }
        int playerX = spriteX[base + 0] + spriteX[base + 6];
        int playerY = spriteX[base + 1] + spriteX[base + 7] + 24;
        int destX = 0;
        int destY = 0;
        int srcX = 0;
        int x0 = 0;
        int width = 0;
        int height = 0;
        int y0 = 0;
        int srcBaseY;
        if (appState[4388] == 0) {
            srcBaseY = 46;
            destX = playerX + spriteX[616];
            // Example: playerX -90 gives width 12 and source x 222.
            width = -78 - playerX;
            srcX = 216 + (playerX + 96);
        } else {
            srcBaseY = 0;
            // Only the part right of x = 78 is drawn. A player at 70 straddles it and gets width
            // 14 from source 216. A player ending before 78 keeps width 0.
            if (playerX + 22 >= 78) {
                if (playerX < 78) {
                    destX = 78 + spriteX[616] - 1;
                    width = playerX + 22 - 78;
                    srcX = 216;
                } else {
                    destX = playerX + spriteX[616] - 1;
                    width = 22;
                    srcX = 216 + (playerX - 78);
                }
            }
        }
        // From 21 to 44 the piece is cut to 45 - playerY rows starting at row -37. At 20 or below
        // the full 24 rows are drawn. Above 44 the height stays 0.
        if (playerY <= 44) {
            if (playerY > 20) {
                destY = -37 + spriteX[617];
                height = 44 - playerY + 1;
            } else {
                destY = -spriteX[base + 1] + spriteX[base + 7] + spriteX[617];
                height = 24;
            }
        }
        int srcY = srcBaseY + 37 + (destY - spriteX[617]);
        drawRegion(images[2], destX, destY, srcX, srcY, width, height);
        appState[13]--;
    }

    private void drawCourt() {
        drawRegion(images[3], 0, 0, spriteX[613], spriteX[615], 176, 220);
        appState[13]--;
    }

    private void drawScoreBoard(boolean menuOpen) {
        int stage;
        // Example: runtimeData[20] = 2 and appState[4385] = 3 give stage 5, one digit. A stage of
        // 14 gives tens 1 and ones 4.
        int tens = (stage = (runtimeData[20] - 1) * 3 + (appState[4385] - 1)) == 0 ? 0 : stage / 10;
        int ones = stage == 0 ? 0 : stage % 10;
        graphics.setColor(65526);
        graphics.fillRect(0, 0, 176, 22);
        graphics.setColor(255);
        graphics.fillRect(0, 22, 176, 2);
        graphics.setColor(16777215);
        graphics.fillRect(0, 24, 176, 2);
        graphics.fillRect(0, 114, 176, 2);
        graphics.setColor(23619);
        graphics.fillRect(0, 26, 176, 26);
        graphics.setColor(32605);
        graphics.fillRect(0, 48, 176, 22);
        graphics.fillRect(0, 70, 176, 22);
        graphics.fillRect(0, 92, 176, 22);
        graphics.setColor(10340538);
        graphics.fillRect(0, 69, 176, 1);
        graphics.fillRect(0, 91, 176, 1);
        graphics.fillRect(0, 113, 176, 1);
        graphics.setColor(29951);
        graphics.fillRect(0, 114, 176, 106);
        if (appState[4379] == 2) {
            drawText(16776960, new StringBuffer().append(strings[68]).append(strings[5]).append(runtimeData[20]).toString(), 88, 1, 17);
        } else {
            drawText(16776960, strings[10], 88, 1, 17);
        }
        drawText(16776960, strings[48], 83, 27, 17);
        drawText(16776960, strings[49], 123, 27, 17);
        drawText(16776960, strings[50], 4, 49, 20);
        drawText(16776960, strings[51], 4, 71, 20);
        if (appState[4379] == 1) {
            drawText(16776960, strings[52], 4, 93, 20);
            drawScoreCell(0, 2, 83, 96);
            drawScoreCell(1, 2, 123, 96);
        } else {
            drawText(16776960, strings[94], 4, 93, 20);
            // Digits are 10x16 cells at row 90 of images[0]. A single digit is centred at x 98,
            // and two digits sit at 93 and 103.
            if (tens == 0) {
                drawRegion(images[0], 98, 96, 0 + stage * 10, 90, 10, 16);
            } else {
                drawRegion(images[0], 93, 96, 0 + tens * 10, 90, 10, 16);
                drawRegion(images[0], 103, 96, 0 + ones * 10, 90, 10, 16);
            }
        }
        drawScoreCell(0, 0, 83, 51);
        drawScoreCell(1, 0, 123, 51);
        drawScoreCell(0, 1, 83, 73);
        drawScoreCell(1, 1, 123, 73);
        if (menuOpen) {
            graphics.setColor(15400725);
            graphics.fillRect(0, 114, 176, 106);
            drawText(8913151, strings[58], 79, 117, 20);
            drawText(8913151, strings[59], 79, 136, 20);
            // The cursor moves 17 pixels per entry, following appState[49].
            drawRegion(images[0], 65, 121 + 17 * appState[49], 69, 76, 8, 11);
            return;
        }
        drawGlyphs(new StringBuffer().append(strings[54]).append(strings[5]).toString(), 40, 209, 0);
        drawText(16776960, strings[55], 65, 218, 36);
        graphics.drawString(strings[55], 65, 218, 36);
        if (appState[26] == 0) {
            drawText(16776960, strings[56], 110, 218, 36);
            return;
        }
        drawText(16776960, strings[57], 110, 218, 36);
    }

    private void drawNetPost() {
        // appState[4388] selects the post image (19x46 at row 46 or 19x43 at row 0) and its screen
        // x.
        if (appState[4388] == 0) {
            drawRegion(images[2], -96 + spriteX[616], -37 + spriteX[617], 216, 46, 19, 46);
        } else {
            drawRegion(images[2], 77 + spriteX[616], -37 + spriteX[617], 216, 0, 19, 43);
        }
        appState[13]--;
    }
}
