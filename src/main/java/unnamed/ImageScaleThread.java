/*
 * Scales the player's source image on a background thread. It fits the width to the maximum height
 * minus 22 pixels, then resets the player and its owner's items.
 */
package unnamed;

class ImageScaleThread extends Thread {

    private final Player player;

    ImageScaleThread(Player player) {
        this.player = player;
    }

    public void run() {
        Player.setBusy(player, true);
        try {
            int targetWidth = Player.getMaxHeight() - 5 - 1 - 16;

            // For example, a max height of 200 gives a target width of 178; an 89×50 source then
            // gives 178*50/89 = 100.
            int calculatedHeight = targetWidth * Player.getSourceImage(this.player).getHeight() / Player.getSourceImage(this.player).getWidth();
            System.gc();

            Player.setScaledImage(player, RosterView.scaleImage(
                    Player.getSourceImage(player),
                    targetWidth, calculatedHeight, false));

            player.reset();
            Player.getOwner(player).resetItems();
        } catch (OutOfMemoryError e) {
            MainController.handleOutOfMemory();
        }
    }
}
