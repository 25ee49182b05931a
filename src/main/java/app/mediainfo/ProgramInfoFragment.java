package app.mediainfo;

import com.telraren.eitvcloudapi.model.Program;

/**
 * The like bar of a live program.
 */
public class ProgramInfoFragment extends MediaDetailFragment {

    /**
     * A program's like bar rates and updates its info as a media's does.
     */
    public void setProgram(Program program) {
        setInfo(program.info);
    }
}
