/*
 * Carries discussion calls between processes over Android Binder. The Proxy writes each call's
 * arguments into a Parcel and sends them under a numeric transaction code. The Stub reads the
 * arguments back in the same order and calls the matching method on its implementation. The two
 * sides share only the descriptor, the seven codes and each call's argument order, so all three
 * must change together. A parcelable argument travels behind an int flag, 1 when present and 0 for
 * null. Each Proxy call blocks until the reply arrives, and the reply carries only an exception
 * header.
 */
package com.em.mobile.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.em.mobile.aidl.EmDiscuss;
import com.em.mobile.aidl.EmDiscussItem;

/**
 * All seven calls return void and declare RemoteException, which a remote call raises when the
 * transaction fails or the service side reports an exception.
 */
public interface EMDiscussInterface
  extends IInterface
{
  public abstract void AddDiscussMember(EmDiscussItem item)
    throws RemoteException;
  
  public abstract void GetDiscussListInfo(EmDiscuss discuss)
    throws RemoteException;
  
  /**
   * The parameter order (string, int, string, string, int, then five strings) is the exact field
   * layout in the Parcel, so any reorder or type change must be made in both the Proxy writes and
   * the Stub reads.
   */
  public abstract void addDiscussListOneByOne(String value1, int number1, String value2, String value3, int number2, String value4, String value5, String value6, String value7, String value8)
    throws RemoteException;
  
  public abstract void addDiscussMemberOneByOne(String value1, String value2, String value3)
    throws RemoteException;
  
  public abstract void handleInvite(String value1, String value2)
    throws RemoteException;
  
  public abstract void handleQuitDiscuss(String value1, String value2, String value3)
    throws RemoteException;
  
  public abstract void updateDiscussInfoTopic(String value1, String value2)
    throws RemoteException;
  
  /**
   * This is the service-side base class: an implementation extends it and supplies the seven
   * methods, and onTransact unpacks incoming requests and calls them.
   */
  public static abstract class Stub
    extends Binder
    implements EMDiscussInterface
  {
    /**
     * This token is written first into every request and checked on arrival. The code repeats the
     * literal everywhere instead of using this constant, so a rename must change every copy or
     * requests are rejected.
     */
    private static final String DESCRIPTOR = "com.em.mobile.service.aidl.EMDiscussInterface";
    /**
     * The codes run from 1 to 7 but do not follow declaration order. The Proxy and the Stub use
     * these same constants, so changing a value breaks any client built against the old numbering.
     */
    static final int TRANSACTION_AddDiscussMember = 4;
    static final int TRANSACTION_GetDiscussListInfo = 3;
    static final int TRANSACTION_addDiscussListOneByOne = 2;
    static final int TRANSACTION_addDiscussMemberOneByOne = 1;
    static final int TRANSACTION_handleInvite = 7;
    static final int TRANSACTION_handleQuitDiscuss = 5;
    static final int TRANSACTION_updateDiscussInfoTopic = 6;
    
    public Stub()
    {
      attachInterface(this, "com.em.mobile.service.aidl.EMDiscussInterface");
    }
    
    /**
     * Returns null for a null binder. If the binder was attached in this process under the same
     * descriptor, it returns the implementation itself and calls skip Parcels entirely. Otherwise
     * it wraps the binder in a new Proxy.
     */
    public static EMDiscussInterface asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.em.mobile.service.aidl.EMDiscussInterface");
      if ((localInterface != null) && ((localInterface instanceof EMDiscussInterface))) {
        return (EMDiscussInterface)localInterface;
      }
      return new Proxy(binder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Each handled case checks the token, reads the arguments in the Proxy's write order, calls
     * the implementation, writes an empty exception header and returns true. Any other code goes
     * to Binder's default handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      EmDiscuss discuss = null;
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      // interface descriptor query
      case INTERFACE_TRANSACTION: 
        // Its reply holds only the descriptor
        // string, with no exception header.
        reply.writeString("com.em.mobile.service.aidl.EMDiscussInterface");
        return true;
      case TRANSACTION_addDiscussMemberOneByOne: 
        // Throws if the token the Proxy wrote names another interface, so no argument is read from
        // a mismatched request.
        data.enforceInterface("com.em.mobile.service.aidl.EMDiscussInterface");
        addDiscussMemberOneByOne(data.readString(), data.readString(), data.readString());
        reply.writeNoException();
        return true;
      case TRANSACTION_addDiscussListOneByOne: 
        data.enforceInterface("com.em.mobile.service.aidl.EMDiscussInterface");
        // Java evaluates arguments left to right, so these ten reads consume the Parcel in the
        // Proxy's write order. For example, the second read yields number1 and the fifth yields
        // number2.
        addDiscussListOneByOne(data.readString(), data.readInt(), data.readString(), data.readString(), data.readInt(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
        reply.writeNoException();
        return true;
      case TRANSACTION_GetDiscussListInfo: 
        data.enforceInterface("com.em.mobile.service.aidl.EMDiscussInterface");
        // If a Proxy call passes a null discuss, it writes 0, this branch is skipped and the
        // implementation receives null. If it passes an object, it writes 1 followed by the
        // object's fields, which CREATOR reads back.
        if (data.readInt() != 0) {
          discuss = EmDiscuss.CREATOR.createFromParcel(data);
        }
        GetDiscussListInfo(discuss);
        reply.writeNoException();
        return true;
      case TRANSACTION_AddDiscussMember: 
        data.enforceInterface("com.em.mobile.service.aidl.EMDiscussInterface");
        EmDiscussItem item = null;
        if (data.readInt() != 0) {
          item = EmDiscussItem.CREATOR.createFromParcel(data);
        }
        AddDiscussMember(item);
        reply.writeNoException();
        return true;
      case TRANSACTION_handleQuitDiscuss: 
        data.enforceInterface("com.em.mobile.service.aidl.EMDiscussInterface");
        handleQuitDiscuss(data.readString(), data.readString(), data.readString());
        reply.writeNoException();
        return true;
      case TRANSACTION_updateDiscussInfoTopic: 
        data.enforceInterface("com.em.mobile.service.aidl.EMDiscussInterface");
        updateDiscussInfoTopic(data.readString(), data.readString());
        reply.writeNoException();
        return true;
      case TRANSACTION_handleInvite: 
        data.enforceInterface("com.em.mobile.service.aidl.EMDiscussInterface");
        handleInvite(data.readString(), data.readString());
        reply.writeNoException();
        return true;
      }
    }
    
    /**
     * The client-side form returned for a binder in another process. Each method obtains two
     * Parcels, writes the token and arguments, transacts, checks the reply for an exception and
     * then recycles both Parcels.
     */
    private static class Proxy
      implements EMDiscussInterface
    {
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public void AddDiscussMember(EmDiscussItem item)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.em.mobile.service.aidl.EMDiscussInterface");
          if (item != null) {
            data.writeInt(1);
            item.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // Flags 0 make this a blocking two-way call. readException rethrows any exception the
          // service recorded and returns normally after writeNoException.
          this.mRemote.transact(TRANSACTION_AddDiscussMember, data, reply, 0);
          reply.readException();
        }
        finally
        {
          // Recycling happens in finally so both pooled Parcels are returned even when transact or
          // readException throws. Neither may be used afterwards.
          reply.recycle();
          data.recycle();
        }
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public void GetDiscussListInfo(EmDiscuss discuss)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.em.mobile.service.aidl.EMDiscussInterface");
          if (discuss != null) {
            data.writeInt(1);
            discuss.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          this.mRemote.transact(TRANSACTION_GetDiscussListInfo, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void addDiscussListOneByOne(String value1, int number1, String value2, String value3, int number2, String value4, String value5, String value6, String value7, String value8)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.em.mobile.service.aidl.EMDiscussInterface");
          // These writes must stay in the order read by the Stub's case for this call. Swapping
          // two string parameters raises no error but delivers each value to the wrong argument.
          data.writeString(value1);
          data.writeInt(number1);
          data.writeString(value2);
          data.writeString(value3);
          data.writeInt(number2);
          data.writeString(value4);
          data.writeString(value5);
          data.writeString(value6);
          data.writeString(value7);
          data.writeString(value8);
          this.mRemote.transact(TRANSACTION_addDiscussListOneByOne, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void addDiscussMemberOneByOne(String value1, String value2, String value3)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.em.mobile.service.aidl.EMDiscussInterface");
          // Keep in step with Stub case TRANSACTION_addDiscussMemberOneByOne: three strings.
          data.writeString(value1);
          data.writeString(value2);
          data.writeString(value3);
          this.mRemote.transact(TRANSACTION_addDiscussMemberOneByOne, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public String getInterfaceDescriptor()
      {
        return "com.em.mobile.service.aidl.EMDiscussInterface";
      }
      
      public void handleInvite(String value1, String value2)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.em.mobile.service.aidl.EMDiscussInterface");
          data.writeString(value1);
          data.writeString(value2);
          this.mRemote.transact(TRANSACTION_handleInvite, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void handleQuitDiscuss(String value1, String value2, String value3)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.em.mobile.service.aidl.EMDiscussInterface");
          data.writeString(value1);
          data.writeString(value2);
          data.writeString(value3);
          this.mRemote.transact(TRANSACTION_handleQuitDiscuss, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void updateDiscussInfoTopic(String value1, String value2)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.em.mobile.service.aidl.EMDiscussInterface");
          data.writeString(value1);
          data.writeString(value2);
          this.mRemote.transact(TRANSACTION_updateDiscussInfoTopic, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
