package com.mivorio.dev640283.app695426;

/**
 * Largest bitmap size a hardware canvas accepts; 0 until MaxTextureSizeLinearLayout has measured it.
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;
}
