package app.epg;

import com.telraren.eitvcloudapi.model.ProgramInfo;

/**
 * Told when the user picks a program of the guide to watch, or asks to leave the screen.
 */
public interface ProgramActionListener {

    void onProgramSelected(ProgramInfo program);

    /**
     * The listener decides how to leave; the guide only asks.
     */
    void onBackRequested();
}
