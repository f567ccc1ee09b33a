// Stand-in for brigadier's Message: text a command shows (tooltips, errors).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
