/*
 * Hosts a BannerEditor as one part of a form. widthFor and build pick the editor's size tier, and
 * build creates and places the editor. submit passes the editor's copy of the design to onSave,
 * then tells the host it is done. editor is set only in build, so submit relies on build having
 * run.
 */
package dev.galvimex.slate.teams.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.model.BannerData;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;

import org.jetbrains.annotations.Nullable;

/// Banner designer: a [FormPart] wrapping [BannerEditor].
public final class BannerForm implements FormPart {

   private final BannerData initial;
   private final Consumer<BannerData> onSave;

   private BannerEditor editor;

   public BannerForm(BannerData initial, Consumer<BannerData> onSave) {
      this.initial = initial;
      this.onSave = onSave;
   }

   @Override public class_2561 title() { return TeamsText.t("banner.title"); }
   @Override public Icon icon() { return Icon.BRUSH; }

   @Override public int preferredWidth() { return width(BannerEditor.SMALL); }

   private static int width(int size) {
      // The editor's minimum width plus one pixel per side, so 285 at SMALL.
      return BannerEditor.minWidth(size) + 2 * 1;
   }

   @Override
   public int widthFor(int roomWidth, int roomHeight) {
      // The widget shrinks to fit what is given rather than clipping,
      // so the form never asks for more than the room it got.
      return Math.min(width(BannerEditor.sizeFor(roomWidth - 2, roomHeight)), roomWidth);
   }

   @Override
   public int build(int width, FormPart.Placer placer) {
      // Largest tier that fits the width given.
      int size = BannerEditor.SMALL;
      // Unlike widthFor, this looks only at width and ignores height.
      for (int s = BannerEditor.LARGE; s > BannerEditor.SMALL; s--) {
         if (width(s) <= width) {
            size = s;
            break;
         }
      }
      // Captions are always on above SMALL. At SMALL they are on only when the client window's
      // method_4502 height is at least 256.
      boolean captions = size > BannerEditor.SMALL
            || class_310.method_1551().method_22683().method_4502() >= 256;
      // The editor is never wider than the width given, even at SMALL, and is then centred
      // horizontally.
      int editorW = Math.min(width, width(size));
      editor = new BannerEditor(0, 0, editorW, initial, captions, size);
      placer.place(editor, (width - editorW) / 2, 0);
      return editor.method_25364();
   }

   @Override public class_2561 submitLabel() { return TeamsText.t("banner.save"); }
   @Override public boolean ready() { return true; }
   @Override public boolean mayBeRefused() { return false; }

   @Override
   public void submit(FormPart.Host host) {
      // Hands over a copy, so the callback owns the design it receives.
      onSave.accept(editor.value());
      host.done();
   }

   @Nullable
   @Override
   public class_339 firstFocus() { return editor; }
}
