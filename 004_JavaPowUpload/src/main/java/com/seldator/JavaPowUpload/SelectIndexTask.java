/*
 * Runs on the Swing event thread after thumbnail generation, selecting the generator's selectIndex
 * in the instance's thumbnail list and scrolling it into view.
 */
package com.seldator.JavaPowUpload;

final class SelectIndexTask implements Runnable {

    private ThumbnailGenerator generator;

    SelectIndexTask(ThumbnailGenerator generator){
        this.generator = generator;
    }

    public final void run(){
        Manager.getInstance(this.generator.instanceId).getThumbnailList().setSelectedIndex(this.generator.selectIndex);
        Manager.getInstance(this.generator.instanceId).getThumbnailList().ensureIndexIsVisible(this.generator.selectIndex);
    }
}
