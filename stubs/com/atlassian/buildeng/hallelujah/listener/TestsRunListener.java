// Stand-in for the outside hallelujah test-distribution library: only the members this suite calls, working on ActiveMQ.
package com.atlassian.buildeng.hallelujah.listener;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

import com.atlassian.buildeng.hallelujah.api.client.AbstractClientListener;
import com.atlassian.buildeng.hallelujah.api.client.ClientTestCaseProvider;
import com.atlassian.buildeng.hallelujah.api.client.ClientTestCaseResultCollector;
import com.atlassian.buildeng.hallelujah.api.client.ClientTestCaseRunner;
import com.atlassian.buildeng.hallelujah.api.model.TestCaseName;

/** Writes each test the client starts to a file, one full name a line (a fresh file for each client). */
public class TestsRunListener extends AbstractClientListener
{
    private final File file;

    public TestsRunListener(File file)
    {
        this.file = file;
        try
        {
            if (file.getAbsoluteFile().getParentFile() != null)
            {
                Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            }
            Files.write(file.toPath(), new byte[0]);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean onTestStart(ClientTestCaseRunner runner, ClientTestCaseProvider provider, ClientTestCaseResultCollector collector, TestCaseName testCaseName)
    {
        try
        {
            Files.write(file.toPath(), Collections.singletonList(testCaseName.fullName()), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return true;
    }
}
