/*
 * A fixed table of 14 entries with three points each, exposed as a public static array for other
 * code to index. It holds no logic and no state beyond these values.
 */
package com.belrorix.faceswap.animalmask;

import android.graphics.Point;

public class MaskPositions {

    /**
     * In every row the first point lies left of the second, and the third lies below both.
     */
    public static final Point[][] positions = new Point[][]{{new Point(103, 136), new Point(187, 136), new Point(136, 249)},
            {new Point(115, 118), new Point(187, 115), new Point(151, 216)},
            {new Point(109, 141), new Point(187, 141), new Point(144, 250)},
            {new Point(107, 105), new Point(180, 105), new Point(140, 191)},
            {new Point(101, 180), new Point(200, 180), new Point(152, 268)},
            {new Point(116, 155), new Point(190, 155), new Point(145, 255)},
            {new Point(101, 103), new Point(203, 103), new Point(150, 208)},
            {new Point(107, 154), new Point(194, 154), new Point(155, 234)},
            {new Point(114, 137), new Point(204, 137), new Point(161, 263)},
            {new Point(110, 131), new Point(204, 131), new Point(166, 229)},
            {new Point(106, 170), new Point(198, 170), new Point(150, 270)},
            {new Point(105, 150), new Point(191, 150), new Point(145, 245)},
            {new Point(92, 110), new Point(208, 110), new Point(150, 250)},
            {new Point(107, 134), new Point(194, 134), new Point(150, 197)}};

}
