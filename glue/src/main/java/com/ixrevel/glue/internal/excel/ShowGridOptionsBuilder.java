/*
 * Collects the sheet-level options for showing a grid, on top of the rows and columns held by
 * TableBuilderBase. B is the concrete builder type, so each setter returns self() and calls chain
 * without casts. The default constructor fills in defaults. The copy constructor lets a subclass
 * such as MapShowGridArgsBuilder take over another builder's full state before building. Fields
 * left null mean "not set" and are left out of the built arguments.
 */
package com.ixrevel.glue.internal.excel;

import com.ixrevel.glue.internal.core.Nullable;
import com.ixrevel.glue.office.spreadsheets.SheetOptions;
import com.ixrevel.glue.office.spreadsheets.TableBuilder;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class ShowGridOptionsBuilder<T, B extends ShowGridOptionsBuilder<T, B>> extends TableBuilderBase<T, B> implements SheetOptions.Builder<T, B>, TableBuilder<T, B> {
    public static final String DEFAULT_G4O_VERSION = "1.6.2";

    /**
     * Starts as a random name but may be set to null, and then no data worksheet is sent.
     */
    @Nullable
    protected String worksheet;
    protected String workbook;
    protected String templateWorksheet;
    protected String templateWorkbook;
    /**
     * Boxed so that null can mean unset; the setter always stores a value, and after that the
     * option is sent.
     */
    protected Boolean inhibitLocalSave;
    protected Boolean clearGrid;
    protected String buttonRange;
    protected String buttonText;
    protected WindowState window;
    protected String namedRange;
    protected String dataRangeName;
    protected String topLeft;
    protected UpdatePayloadType payloadType;
    protected String glueMethod;
    protected Set<TriggerType> updateTrigger;
    protected Integer chunkSize;
    protected String g4oVersion;

    /**
     * Random UUID names make each new builder target a fresh workbook and worksheet unless the
     * caller names them. templateWorksheet, templateWorkbook, inhibitLocalSave, buttonText,
     * window, namedRange and dataRangeName stay null.
     */
    ShowGridOptionsBuilder() {
        workbook = UUID.randomUUID().toString();
        worksheet = UUID.randomUUID().toString();
        clearGrid = true;
        payloadType = UpdatePayloadType.IMAGE;
        glueMethod = "ValidateShowGrid";
        buttonRange = "A1";
        topLeft = "A1";
        updateTrigger = Collections.singleton(TriggerType.SAVE);
        chunkSize = 1000;
        g4oVersion = DEFAULT_G4O_VERSION;
    }

    protected ShowGridOptionsBuilder(final ShowGridOptionsBuilder<T, ?> source) {
        super(source);
        this.worksheet = source.worksheet;
        this.workbook = source.workbook;
        this.templateWorksheet = source.templateWorksheet;
        this.templateWorkbook = source.templateWorkbook;
        this.inhibitLocalSave = source.inhibitLocalSave;
        this.clearGrid = source.clearGrid;
        this.buttonRange = source.buttonRange;
        this.buttonText = source.buttonText;
        this.window = source.window;
        this.namedRange = source.namedRange;
        this.dataRangeName = source.dataRangeName;
        this.topLeft = source.topLeft;
        this.payloadType = source.payloadType;
        this.glueMethod = source.glueMethod;
        // Copies the set reference, so the source and the copy share one trigger set.
        this.updateTrigger = source.updateTrigger;
        this.chunkSize = source.chunkSize;
        // A null version in the source falls back to DEFAULT_G4O_VERSION, so the copy starts with
        // a version even if the source's was cleared; calling g4oVersion(null) on the copy can
        // still clear it.
        this.g4oVersion = Optional.ofNullable(source.g4oVersion).orElse(DEFAULT_G4O_VERSION);
    }

    @Override
    public B worksheet(final String worksheet) {
        this.worksheet = worksheet;
        return self();
    }

    @Override
    public B workbook(final String name) {
        this.workbook = name;
        return self();
    }

    @Override
    public B templateWorksheet(final String name) {
        this.templateWorksheet = name;
        return self();
    }

    @Override
    public B templateWorkbook(final String name) {
        this.templateWorkbook = name;
        return self();
    }

    public B inhibitLocalSave(final boolean flag) {
        this.inhibitLocalSave = flag;
        return self();
    }

    public B clearGrid(final boolean flag) {
        this.clearGrid = flag;
        return self();
    }

    public B buttonRange(final String buttonRange) {
        this.buttonRange = buttonRange;
        return self();
    }

    public B topLeft(final String position) {
        this.topLeft = position;
        return self();
    }

    public B buttonText(final String buttonText) {
        this.buttonText = buttonText;
        return self();
    }

    public B namedRange(final String namedRange) {
        this.namedRange = namedRange;
        return self();
    }

    public B dataRangeName(final String dataRangeName) {
        this.dataRangeName = dataRangeName;
        return self();
    }

    public B window(final WindowState window) {
        this.window = window;
        return self();
    }

    public B g4oVersion(final String version) {
        this.g4oVersion = version;
        return self();
    }
}
