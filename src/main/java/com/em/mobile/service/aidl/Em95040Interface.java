/*
 * Carries one call, Handle95040Param, from a client to a service over Android Binder. The Proxy
 * writes the interface token, an int presence flag and the Em95040AIDL's fields into a Parcel. The
 * Stub checks the token, rebuilds the object and passes it to its implementation. The call blocks
 * until the service replies, and only an exception header comes back.
 */
package com.em.mobile.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.em.mobile.aidl.Em95040AIDL;

public interface Em95040Interface
  extends IInterface
{
  public abstract void Handle95040Param(Em95040AIDL aidl)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements Em95040Interface
  {
    private static final String DESCRIPTOR = "com.em.mobile.service.aidl.Em95040Interface";
    /**
     * The only code, 1; the Proxy and the Stub must agree on it.
     */
    static final int TRANSACTION_Handle95040Param = 1;
    
    public Stub()
    {
      attachInterface(this, "com.em.mobile.service.aidl.Em95040Interface");
    }
    
    public static Em95040Interface asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      // When the binder belongs to this process, the implementation is returned and called
      // directly, without a Parcel.
      IInterface localInterface = binder.queryLocalInterface("com.em.mobile.service.aidl.Em95040Interface");
      if ((localInterface != null) && ((localInterface instanceof Em95040Interface))) {
        return (Em95040Interface)localInterface;
      }
      return new Proxy(binder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      // interface descriptor query
      case INTERFACE_TRANSACTION: 
        // Answered with the descriptor only.
        reply.writeString("com.em.mobile.service.aidl.Em95040Interface");
        return true;
      case TRANSACTION_Handle95040Param: 
        data.enforceInterface("com.em.mobile.service.aidl.Em95040Interface");
        Em95040AIDL aidl = null;
        // A flag of 0 means the caller passed null, so the implementation gets null. A flag of 1
        // means CREATOR reads the object written after it.
        if (data.readInt() != 0) {
          aidl = Em95040AIDL.CREATOR.createFromParcel(data);
        }
        Handle95040Param(aidl);
        reply.writeNoException();
        return true;
      }
    }
    
    private static class Proxy
      implements Em95040Interface
    {
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public void Handle95040Param(Em95040AIDL aidl)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.em.mobile.service.aidl.Em95040Interface");
          if (aidl != null) {
            data.writeInt(1);
            aidl.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          this.mRemote.transact(TRANSACTION_Handle95040Param, data, reply, 0);
          // Rethrows any exception the service recorded; the Parcels are recycled in finally
          // either way.
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public String getInterfaceDescriptor()
      {
        return "com.em.mobile.service.aidl.Em95040Interface";
      }
    }
  }
}
