package com.galremex.docall;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
  Permits serial transformations using pipes.
 */
public class TransformerPipeline {
  static TransformerFactory transFactory
    = TransformerFactory.newInstance();

  /**
   * The stylesheets' xsl:message text comes as a warning, which the JDK's
   * default listener drops; print it. Errors stop the stage.
   */
  static final ErrorListener MESSAGE_PRINTER = new ErrorListener() {
    public void warning(TransformerException ex) {
      System.err.println(ex.getMessage());
    }

    public void error(TransformerException ex) throws TransformerException {
      throw(ex);
    }

    public void fatalError(TransformerException ex) throws TransformerException {
      throw(ex);
    }
  };

  /**
   * Runs one stage. A StreamResult's stream is closed when the stage ends, so the next stage sees
   * end of input.
   */
  class TransformWorker implements Runnable {
    Source src;
    Result res;
    Transformer transformer;

    public Transformer getTransformer() {
      return transformer;
    }
      

    public void startTransforming() {
      Thread thread = new Thread(this);
      thread.start();
    }

    /**
     * This also closes the final result's stream when it is a StreamResult made from one; a
     * Writer or file result has none.
     */
    void closeResult() 
      throws IOException
    {
      if (res != null) {
	if (res instanceof StreamResult && ((StreamResult) res).getOutputStream() != null) {
	  ((StreamResult) res).getOutputStream().close();
	}
      }
    }

    /**
      Runnable interface.  
     */
    public void run() {
      // Failures are recorded, not thrown. The result is closed on failure too, so the next stage
      // gets end of stream rather than waiting on the pipe.
      try {
	transformer.transform(src, res);
	closeResult();
      } catch (Throwable failure) {
        System.err.println
          ("DUDE " + transNames.get(transformer));

	// Accumulate but do not propagate transformation failures.  
	// Failures are collected to do postmortem analysis and ensure 
	// the threads finish.
	addWorkerException(this, failure);

	try {
	  closeResult();
	} catch (IOException ex) {
        }
      }
    }

    public TransformWorker(Transformer transformer, Source src, Result res) {
      this.transformer = transformer;
      this.src = src;
      this.res = res;
    }



  } // class TransformWorker

  /**
   * The list order is the stage order. Names are only for messages; adding the same transformer
   * twice keeps the last name.
   */
  List transList = new LinkedList();
  Map transNames = new HashMap();
  List workerExceptions = new LinkedList();

  public void addTransformer(Transformer trans, String name) 
    throws IllegalArgumentException
  {
    if (trans == null) {
      throw(new IllegalArgumentException("Transformer null"));
    }
    if (name == null) {
      throw(new IllegalArgumentException("Name was null; cannot add a nameless Transformer"));
    }

    trans.setErrorListener(MESSAGE_PRINTER);
    transList.add(trans);
    transNames.put(trans, name);
  }

  public void addStylesheet(URL url, String name) 
    throws PipelineException
  {
    try {
      Transformer trans
        = transFactory.newTransformer(new StreamSource(url.openStream()));

      addTransformer(trans, name);
      
    } catch (IOException ex) {
      throw(new PipelineException("Could not access resource [" + url + "]",
                                 ex));
    } catch (TransformerConfigurationException ex) {
      throw(new PipelineException("Broken XSL for [" + url + "]",
                                 ex));
    }
  }


  /**
    If an exception occurred for a TransformWorker during processing, 
    accumulate it here so that post-mortem blame can be dished out.  
    Synchronized because it may be possible to have multiple stages of 
    processing in parallel, and therefore multiple workers could be 
    trying to append at once.
   */
  synchronized void addWorkerException(TransformWorker worker, 
				       Throwable ex) 
  {
    workerExceptions.add(new TransformWorkerException(worker, ex));
  }

  /**
    The serial transformation of the input Source is made to the 
    specified result.  
    @param mainSource used as the input for the first Transformation
    @param mainResult collects the final transformation from the chain
    @throws IllegalArgumentException if either the source 
            or the result are null
    @throws PipelineException if the pipeline is empty, a stage fails
            or there's an I/O problem
   */
  public void transform(Source mainSource, Result mainResult) 
    throws PipelineException
  {
    if (mainSource == null) {
      throw(new IllegalArgumentException("Source was null; not transforming"));
    }
    
    if (mainResult == null) {
      throw(new IllegalArgumentException("Result was null; not transforming"));
    }
    
    if (transList.size() == 0) {
      throw(new PipelineException("No Transformers in the pipeline."));
    }

    // Failures from an earlier call are discarded. The list is shared, so overlapping calls on one
    // pipeline would mix their failures.
    workerExceptions.clear(); 

    PipedOutputStream outpipe; 
    PipedInputStream inpipe;
    TransformWorker worker = null;

    Iterator it = transList.iterator();
    if (!it.hasNext()) {
      throw(new PipelineException("No Transformers in pipeline"));
    }

    Transformer trans = null;  // just for an accurate error tname
    try {
      trans = (Transformer) it.next();
      Source source = mainSource;
      Result result = null;
      
      // Every stage but the last runs on its own thread and writes into a pipe the next stage
      // reads. Three transformers give two threads plus the caller.
      while (it.hasNext()) {
        outpipe = new PipedOutputStream();
        inpipe = new PipedInputStream(outpipe);
	
        result = new StreamResult(outpipe);
        worker = new TransformWorker(trans, source, result);
        worker.startTransforming();
        
        source = new StreamSource(inpipe);
        trans = (Transformer) it.next();
      }
      
      // final stage of serial transformation
      worker = new TransformWorker(trans, source, mainResult);
      // The last stage runs on the calling thread, so transform returns only when it ends. A
      // failing earlier stage records its failure before closing its pipe, so it is recorded once
      // the last stage has read to the end.
      worker.run();
      // A last stage that stops before reading all its input would leave the earlier stage
      // blocked on a full pipe; closing the pipe ends that stage.
      if (source != mainSource) {
        ((StreamSource) source).getInputStream().close();
      }

    } catch (IOException ex) {
      // Only creating or closing a pipe throws here; stage failures come through workerExceptions.
      String tname = "(no current Transformer)";
      if (trans != null) {
	tname = (String) transNames.get(trans);
      }

      throw(new PipelineException("I/O problem in pipeline stage [" 
                                  + tname + "]",
                                  ex));
    } 

    // Check for Worker exceptions
    if (workerExceptions.size() != 0) {
      TransformWorkerException ex
        = (TransformWorkerException) workerExceptions.get(0);
      TransformWorker plaintiff = ex.getWorker();

      // display the first exception, but it might be worth
      // mentioning that there were several
      String name = (String) transNames.get(plaintiff.getTransformer());
      throw(new PipelineException("Failed to process pipeline stage ["
				  + name + "]",
				  ex));
    }
  } // end transform()

}
